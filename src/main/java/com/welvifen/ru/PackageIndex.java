package com.welvifen.ru;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackageIndex {
    static final String ENTRY = "_reborn/package-index.json";

    final String kind;
    final String abi;
    final long totalSize;
    final String treeSha256;
    final Map<String, Record> records;

    PackageIndex(byte[] bytes, String expectedKind, String expectedAbi) throws Exception {
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (json.getInt("schema") != 1) {
            throw new IllegalArgumentException("Неподдерживаемый package index");
        }
        kind = json.getString("kind");
        abi = json.optString("abi", "");
        if (!expectedKind.equals(kind) || expectedAbi != null && !expectedAbi.equals(abi)) {
            throw new SecurityException("Package kind/ABI не соответствует manifest");
        }
        totalSize = json.getLong("totalSize");
        treeSha256 = json.getString("treeSha256").toLowerCase(Locale.ROOT);
        if (totalSize < 0 || !Hashing.isSha256(treeSha256)) {
            throw new IllegalArgumentException("Некорректный tree SHA-256");
        }
        JSONArray array = json.getJSONArray("files");
        if (array.length() < 1 || array.length() > 100000) {
            throw new IllegalArgumentException("Некорректное количество файлов в package");
        }
        records = new HashMap<>();
        long declaredSize = 0;
        for (int i = 0; i < array.length(); i++) {
            Record record = new Record(array.getJSONObject(i));
            if (records.put(record.path, record) != null) {
                throw new SecurityException("Повтор пути в package: " + record.path);
            }
            declaredSize = Math.addExact(declaredSize, record.size);
        }
        if (declaredSize != totalSize || array.length() != json.getInt("fileCount")) {
            throw new SecurityException("Размер или fileCount package index не совпадает");
        }
        if (!Hashing.equalsHex(treeSha256, computeTree(records))) {
            throw new SecurityException("Tree SHA-256 package index не совпадает");
        }
    }

    // Hashes "path\0size\0sha256-bytes\n" for every record in sorted path order.
    private static String computeTree(Map<String, Record> records) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<String> paths = new ArrayList<>(records.keySet());
        Collections.sort(paths);
        for (String path : paths) {
            Record record = records.get(path);
            digest.update(path.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(Long.toString(record.size).getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            digest.update(hexToBytes(record.sha256));
            digest.update((byte) '\n');
        }
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private static byte[] hexToBytes(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    static final class Record {
        final String path;
        final long size;
        final String sha256;

        Record(JSONObject object) throws Exception {
            path = validatePath(object.getString("path"));
            size = object.getLong("size");
            sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
            if (size < 0 || !Hashing.isSha256(sha256)) {
                throw new IllegalArgumentException("Некорректная запись package index");
            }
        }
    }

    static String validatePath(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\") ||
                path.contains(":") || path.contains("\u0000")) {
            throw new SecurityException("Недопустимый путь в package");
        }
        for (String part : path.split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new SecurityException("Недопустимый путь в package: " + path);
            }
        }
        return path;
    }
}
