/*
 * Groups downloadable files into bundles that can be fetched as one object, and picks which
 * bundles are worth fetching. Files are deduplicated and sorted by content digest, then cut into
 * batches that share the digest's first two characters and stay within a byte limit and a
 * file-count limit. Single-file batches are dropped. Each batch's address is derived from its
 * members' compressed digests, and verify checks a downloaded bundle by slicing it in member
 * order. select builds these batches from the full file list and keeps those where still-needed
 * files make up at least half the bytes.
 */
package com.welvifen.ru;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentBundles {
    /**
     * Caps a batch at 4 MiB of compressed bytes; a file larger than this is never bundled.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    static final int MAX_FILES = 512;
    static final String BASE = "https://content.launcher.updates.example/updates/test/bundles/";

    static final class Batch {
        final ArrayList<JSONObject> entries = new ArrayList<>();
        /**
         * Filled by select with every pending path whose content is in this batch, so several
         * paths may map to one entry.
         */
        final ArrayList<JSONObject> pending = new ArrayList<>();
        String url;
        int size;

        void finish() throws Exception {
            // URL bundle — SHA-256 от цепочки compressedSha256 его элементов.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Entry order follows the sorted digests and is hashed into the URL, so the same
            // member set always yields the same address.
            for (JSONObject entry : entries) {
                digest.update((entry.getString("compressedSha256") + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            url = BASE + StreamingUpdate.hex(digest.digest()) + ".bin";
        }

        void verify(byte[] data) throws Exception {
            // A length match also keeps the slices below inside data, since size is the sum of
            // their lengths.
            if (data.length != size) throw new IOException("BUNDLE_SIZE");
            int offset = 0;
            for (JSONObject entry : entries) {
                int length = entry.getInt("compressedSize");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(data, offset, length);
                if (!StreamingUpdate.hex(digest.digest()).equals(entry.getString("compressedSha256"))) {
                    throw new SecurityException("BUNDLE_CHECKSUM");
                }
                offset += length;
            }
        }
    }

    static List<Batch> groups(JSONArray files) throws Exception {
        // Сортировка по digest делает состав bundle независимым от порядка входных файлов.
        TreeMap<String, JSONObject> unique = new TreeMap<>();
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index);
            // put keeps the later file for a digest; an earlier one with the same content but a
            // different compressed form is rejected, while exact repeats collapse into one.
            JSONObject old = unique.put(file.getString("sha256"), file);
            if (old != null && (old.getLong("compressedSize") != file.getLong("compressedSize")
                    || !old.getString("compressedSha256").equals(file.getString("compressedSha256")))) {
                throw new SecurityException("DUPLICATE_TRANSPORT");
            }
        }
        ArrayList<Batch> out = new ArrayList<>();
        Batch batch = new Batch();
        String prefix = "";
        for (Map.Entry<String, JSONObject> item : unique.entrySet()) {
            JSONObject file = item.getValue();
            long compressed = file.getLong("compressedSize");
            // Two leading characters of the content digest; substring throws on a key shorter than
            // two characters.
            String current = item.getKey().substring(0, 2);
            // A new batch starts when the prefix changes, when the file would push the size past 4
            // MiB, or at 512 entries; with 3 MiB and 2 MiB files under one prefix, 3 + 2 > 4
            // closes the first batch with one entry, and that batch is discarded.
            if (!batch.entries.isEmpty() && (!current.equals(prefix)
                    || batch.size + compressed > MAX_BYTES
                    || batch.entries.size() == MAX_FILES)) {
                if (batch.entries.size() > 1) {
                    batch.finish();
                    out.add(batch);
                }
                batch = new Batch();
            }
            // An oversized file is skipped, but since it already failed the size test above, it
            // has still closed the previous batch.
            if (compressed <= MAX_BYTES) {
                batch.entries.add(file);
                batch.size += compressed;
            }
            prefix = current;
        }
        if (batch.entries.size() > 1) {
            batch.finish();
            out.add(batch);
        }
        return out;
    }

    /**
     * files is the full set. pending holds the files still needed and loses every path that a
     * chosen bundle serves.
     */
    static List<Batch> select(JSONArray files, List<JSONObject> pending) throws Exception {
        HashMap<String, ArrayList<JSONObject>> byDigest = new HashMap<>();
        for (JSONObject file : pending) {
            // Several pending paths can share one digest, so each digest maps to a list.
            byDigest.computeIfAbsent(file.getString("sha256"), key -> new ArrayList<>()).add(file);
        }
        ArrayList<Batch> chosen = new ArrayList<>();
        HashSet<String> chosenPaths = new HashSet<>();
        for (Batch batch : groups(files)) {
            long pendingBytes = 0;
            for (JSONObject file : batch.entries) {
                ArrayList<JSONObject> matches = byDigest.get(file.getString("sha256"));
                if (matches != null) {
                    batch.pending.addAll(matches);
                    // Counted once per bundle entry even when several paths share that entry.
                    pendingBytes += file.getLong("compressedSize");
                }
            }
            // Bundle берётся, только если нужна хотя бы половина его байтов.
            if (batch.pending.size() > 1 && pendingBytes * 2 >= batch.size) {
                chosen.add(batch);
                for (JSONObject file : batch.pending) chosenPaths.add(file.getString("path"));
            }
        }
        // Removal is by path, so every pending path served through a chosen bundle leaves the
        // list.
        pending.removeIf(file -> chosenPaths.contains(file.optString("path")));
        return chosen;
    }
}
