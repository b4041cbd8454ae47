/*
 * Checks the app's native engine library and, when needed, swaps it for a bundled build before
 * loading it, then confirms from /proc/self/maps that the pinned code is what got mapped. load
 * checks the requested path, reads per-ABI pins from a bundled JSON asset, and accepts the file on
 * disk only if its SHA-256 is the target or a listed source hash. It backs up the current file and
 * the package index, streams the bundled replacement into a temporary file, and moves it over the
 * engine. prepareIndex rewrites the engine record in the package index and recomputes its summary
 * fields, and load writes that index only after the engine matches the pin. Any failure is logged
 * and rethrown as IllegalStateException.
 */
package com.welvifen.ru;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RaidEngineRestore {
    private static final String TAG = "CabruRaidRestore";

    private RaidEngineRestore() { }

    /**
     * Synchronized on the class, so two callers cannot interleave the backup, replace and load
     * steps of this method. The path must resolve to filesDir/<abi>/libmain.so for abi x86_64 or
     * arm64-v8a. For example, filesDir/arm64-v8a/libmain.so passes, but a symlink there that
     * points elsewhere fails because getCanonicalFile resolves it before the comparison.
     */
    public static synchronized void load(Context context, String requestedPath) {
        try {
            File files = context.getFilesDir().getCanonicalFile();
            File engine = new File(requestedPath).getCanonicalFile();
            String abi = engine.getParentFile().getName();

            if (!(abi.equals("x86_64") || abi.equals("arm64-v8a"))
                    || !engine.equals(new File(files, abi + "/libmain.so"))) {
                throw new SecurityException("Unexpected engine path");
            }

            JSONObject pin;
            // The pin asset is read with a 16 KiB bound passed to readBytes.
            try (InputStream pinFile = context.getAssets().open("reborn/raid-restore.json")) {
                pin = new JSONObject(new String(
                        AtomicFiles.readBytes(pinFile, 16 * 1024),
                        StandardCharsets.UTF_8));
            }
            if (pin.getInt("schema") != 1) {
                throw new SecurityException("Unknown restore schema");
            }
            JSONObject abiPin = pin.getJSONObject("abis").getJSONObject(abi);
            String expectedSha = abiPin.getString("targetSha256");
            long expectedSize = abiPin.getLong("size");
            // The pinned size must lie between 1 and 128 MiB (134,217,728 bytes), and the same
            // value later bounds the streamed asset.
            if (!Hashing.isSha256(expectedSha)
                    || expectedSize <= 0
                    || expectedSize > 128L * 1024L * 1024L) {
                throw new SecurityException("Invalid engine metadata");
            }

            String vulnerableSha = Hashing.sha256(engine);
            JSONArray acceptedSources = abiPin.getJSONArray("sourceSha256");
            // known starts true when the file already is the target build, so a repeat call after
            // a successful replacement passes even with no source hashes listed; the loop then ORs
            // in each accepted source hash.
            boolean known = vulnerableSha.equals(expectedSha);
            for (int i = 0; i < acceptedSources.length(); i++) {
                known |= vulnerableSha.equals(acceptedSources.getString(i));
            }
            if (!known) {
                throw new SecurityException(
                        "Unknown " + abi + " engine: " + vulnerableSha);
            }
            // The engine must not be loaded yet, otherwise replacing the file has no effect.
            for (String maps : Files.readAllLines(new File("/proc/self/maps").toPath())) {
                // Any mapped path containing /libmain.so aborts, including a library of that name
                // from another directory.
                if (maps.contains("/libmain.so")) {
                    throw new SecurityException("Engine is already mapped");
                }
            }

            // Backups are kept per ABI in this directory, which prepareIndex and the final
            // loaded.json report share.
            File backupDirectory = new File(
                    files,
                    ".raid-restore-20261004/" + abi);
            AtomicFiles.ensureDirectory(backupDirectory);

            File packageIndex = new File(files, "_reborn/package-index.json");
            // The index is parsed and checked before the engine is touched, so a malformed index
            // aborts with the old file still in place; a null result means no index exists.
            JSONObject rewrittenIndex = prepareIndex(
                    packageIndex, backupDirectory, abi, expectedSha, expectedSize);

            // Replacement runs only when the current hash differs from the target; an engine that
            // already matches goes straight to the pre-load check.
            if (!vulnerableSha.equals(expectedSha)) {
                File backup = new File(
                        backupDirectory,
                        "libmain." + vulnerableSha + ".so");
                // The backup name carries the source hash, so repeated runs on the same source
                // reuse one copy and different sources each get their own; an existing backup must
                // still hash to that source value.
                if (!backup.exists()) {
                    AtomicFiles.copy(engine, backup);
                }
                if (!Hashing.sha256(backup).equals(vulnerableSha)) {
                    throw new SecurityException("Backup hash mismatch");
                }

                // Keeping the temporary file beside the engine keeps both on the same filesystem
                // for the replacing move.
                File temporary = new File(
                        engine.getParentFile(),
                        ".libmain.raid-restore.tmp");
                try (InputStream asset = context.getAssets().open(
                        "reborn/raid-restore/" + abi + "/libmain.so");
                     FileOutputStream output = new FileOutputStream(temporary, false)) {
                    byte[] buffer = new byte[1024 * 1024];
                    long total = 0;
                    int read;
                    // The size is checked before each chunk is written. With a pin of 5,000,000,
                    // the chunk that pushes total past 5,000,000 throws, and a stream that ends at
                    // 4,999,999 fails the truncation check below.
                    while ((read = asset.read(buffer)) >= 0) {
                        total += read;
                        if (total > expectedSize) {
                            throw new SecurityException("Engine asset exceeds pinned size");
                        }
                        output.write(buffer, 0, read);
                    }
                    if (total != expectedSize) {
                        throw new SecurityException("Truncated engine asset");
                    }
                    // Sync forces the bytes to storage before the file is hashed and moved into
                    // place.
                    output.getFD().sync();
                }
                if (!Hashing.sha256(temporary).equals(expectedSha)) {
                    throw new SecurityException("Asset hash mismatch");
                }
                AtomicFiles.moveReplacing(temporary, engine);
            }

            // Checks the file at the final path, which covers both the unchanged case and the file
            // just moved in.
            if (engine.length() != expectedSize
                    || !Hashing.sha256(engine).equals(expectedSha)) {
                throw new SecurityException("Pre-load engine mismatch");
            }
            // The index update follows a verified engine, so a failed replacement leaves the old
            // index on disk.
            if (rewrittenIndex != null) {
                AtomicFiles.writeJson(packageIndex, rewrittenIndex);
            }

            System.load(engine.getAbsolutePath());

            JSONArray mappings = new JSONArray();
            boolean restoredExecutableMapping = false;
            long restoredSegment = abiPin.getLong("restoredSegmentOffset");
            // After loading, each mapping line that mentions /libmain.so must be a live mapping of
            // this exact canonical file.
            for (String line : Files.readAllLines(new File("/proc/self/maps").toPath())) {
                if (!line.contains("/libmain.so")) continue;
                if (line.endsWith(" (deleted)")) {
                    throw new SecurityException("Stale engine mapping");
                }
                // Takes the path from the first '/' to the end of the line, so a path containing
                // spaces stays whole because it is the last field.
                String path = line.substring(line.indexOf('/'));
                if (!new File(path).getCanonicalFile().equals(engine)) {
                    throw new SecurityException("Wrong engine mapping");
                }
                // Fields: address, permissions, offset, device, inode, path.
                String[] fields = line.trim().split("\\s+", 6);
                // The offset field is hex, so a pinned offset of 4096 matches "00001000". An r-x
                // mapping at that file offset shows that the restored code segment is mapped
                // executable.
                if (Long.parseLong(fields[2], 16) == restoredSegment
                        && fields[1].startsWith("r-x")) {
                    restoredExecutableMapping = true;
                }
                mappings.put(line);
            }
            if (!restoredExecutableMapping) {
                throw new SecurityException("Restored executable segment missing");
            }

            // The report stores the pid and the raw mapping lines, and the report file in the
            // backup directory is overwritten on each successful load.
            JSONObject report = new JSONObject()
                    .put("abi", abi)
                    .put("sha256", expectedSha)
                    .put("path", engine.getAbsolutePath())
                    .put("pid", android.os.Process.myPid())
                    .put("size", expectedSize)
                    .put("mappings", mappings)
                    .put("restoredCodeMapped", true)
                    .put("verified", true);
            AtomicFiles.writeJson(new File(backupDirectory, "loaded.json"), report);
            Log.i(TAG, "LOADED " + abi + " sha256=" + expectedSha
                    + " restored RX verified");
        } catch (Exception e) {
            Log.e(TAG, "Raid engine verification failed", e);
            throw new IllegalStateException("Raid engine verification failed", e);
        }
    }

    /**
     * Returns null when the index file is absent, and load then skips the index write. Otherwise
     * it parses the index with a 32 MiB read bound, sets the <abi>/libmain.so record to the pinned
     * hash and size in place, validates every record, and returns the same object with treeSha256,
     * totalSize and fileCount replaced.
     */
    private static JSONObject prepareIndex(File indexFile,
                                           File backupDirectory,
                                           String abi,
                                           String expectedSha,
                                           long expectedSize) throws Exception {
        if (!indexFile.exists()) return null;

        byte[] indexBytes = AtomicFiles.readBytes(indexFile, 32 * 1024 * 1024);
        JSONObject index = new JSONObject(new String(indexBytes, StandardCharsets.UTF_8));
        JSONArray files = index.getJSONArray("files");
        TreeMap<String, JSONObject> byPath = new TreeMap<>();
        long totalSize = 0;
        int engineEntries = 0;

        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String path = file.getString("path");
            // The TreeMap both rejects repeated paths and orders the entries by String natural
            // order for the tree hash.
            if (byPath.put(path, file) != null) {
                throw new SecurityException("Duplicate index path");
            }
            // The engine record is overwritten before validation, so its old hash and size do not
            // matter; exactly one such record is required.
            if (path.equals(abi + "/libmain.so")) {
                engineEntries++;
                file.put("sha256", expectedSha);
                file.put("size", expectedSize);
            }
            long size = file.getLong("size");
            if (size < 0 || !Hashing.isSha256(file.getString("sha256"))) {
                throw new SecurityException("Invalid index record");
            }
            // addExact throws ArithmeticException on long overflow instead of wrapping to a
            // negative total.
            totalSize = Math.addExact(totalSize, size);
        }
        if (engineEntries != 1) {
            throw new SecurityException("Engine index entry missing");
        }

        // Tree hash over path, size and raw digest of every entry, sorted by path.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (JSONObject file : byPath.values()) {
            digest.update(file.getString("path").getBytes(StandardCharsets.UTF_8));
            // Zero bytes separate the fields, so path "a" with size 12 and path "a1" with size 2
            // feed different bytes. For example, a record feeds the path bytes, 0x00, the ASCII
            // size "123", 0x00, 32 raw digest bytes, then '\n'.
            digest.update((byte) 0);
            digest.update(Long.toString(file.getLong("size"))
                    .getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            String sha = file.getString("sha256");
            // Each pair of hex characters becomes one byte, so a 64-character digest feeds 32
            // bytes.
            for (int i = 0; i < sha.length(); i += 2) {
                digest.update((byte) Integer.parseInt(sha.substring(i, i + 2), 16));
            }
            digest.update((byte) '\n');
        }

        StringBuilder tree = new StringBuilder();
        // Masking gives the unsigned value, so byte -1 becomes 255 and prints as "ff".
        for (byte value : digest.digest()) {
            tree.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        index.put("treeSha256", tree.toString());
        index.put("totalSize", totalSize);
        // files.length() equals the number of distinct paths, because duplicates already threw.
        index.put("fileCount", files.length());

        // The original bytes, not the rewritten index, are backed up, and only the first run
        // writes them; later runs keep that copy.
        File backup = new File(backupDirectory, "package-index.json");
        if (!backup.exists()) {
            AtomicFiles.writeBytes(backup, indexBytes);
        }
        return index;
    }
}
