/*
 * Remembers, per relative path, the SHA-256 a file was last verified against together with a stat
 * stamp of the file. An unchanged file can then be matched without hashing it again. matches
 * requires the same hash and all seven stamp values, verified records an entry, and load and save
 * keep the map in a binary file. A damaged index is dropped whole, so every file is checked again.
 */
package com.welvifen.ru;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class VerificationIndex {
    private static final int MAGIC = 0x4e564932; // NVI2

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * Returns device, inode, size and modification/change times of a regular
     * file, or null if the file is not a regular file or cannot be read.
     */
    static long[] stamp(File file) {
        try {
            StructStat info = Os.stat(file.getPath());
            // Os.stat follows symlinks; directories and other non-regular targets get no stamp.
            if (!OsConstants.S_ISREG(info.st_mode)) return null;
            // The change time is included, so metadata changes to the file also invalidate its
            // entry.
            return new long[] {info.st_dev, info.st_ino, info.st_size,
                    info.st_mtim.tv_sec, info.st_mtim.tv_nsec, info.st_ctim.tv_sec,
                    info.st_ctim.tv_nsec};
        } catch (ErrnoException ignored) {
            return null;
        }
    }

    boolean matches(String relativePath, String sha, long[] currentStamp) {
        Entry entry = entries.get(relativePath);
        // A null stamp never matches, and a different expected hash forces a new check even if the
        // file is unchanged.
        return currentStamp != null && entry != null && entry.hash.equals(sha)
                && Arrays.equals(entry.stamp, currentStamp);
    }

    void verified(String relativePath, String sha, long[] currentStamp) {
        // A file without a stamp is not recorded, so it is hashed again next time.
        if (currentStamp != null) entries.put(relativePath, new Entry(sha, currentStamp));
    }

    void load(File file) {
        if (!file.isFile()) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                AtomicFiles.readBytes(file, 33554432L)))) {
            if (in.readInt() != MAGIC) throw new IOException("INDEX_FORMAT");
            int count = in.readInt();
            // Counts below zero or above 100,000 entries reject the whole file.
            if (count < 0 || count > 100_000) throw new IOException("INDEX_COUNT");
            for (int i = 0; i < count; ++i) {
                String path = in.readUTF();
                String sha = in.readUTF();
                // Seven longs per entry, in the same order that stamp returns.
                long[] stamp = new long[7];
                for (int j = 0; j < stamp.length; ++j) stamp[j] = in.readLong();
                entries.put(path, new Entry(sha, stamp));
            }
            // Any byte after the last entry means the format does not match, so the index is
            // discarded.
            if (in.read() != -1) throw new IOException("INDEX_TRAILING");
        } catch (Exception ignored) {
            // An unreadable index is discarded, so file contents get checked again.
            entries.clear();
            Log.w("NevarethLauncher", "Verification index discarded; checking contents");
        }
    }

    /**
     * Layout: magic, entry count, then each path, hash and seven stamp longs. The whole index is
     * built in memory and handed to AtomicFiles.writeBytes in one call. writeUTF throws for
     * strings above 65535 encoded bytes.
     */
    void save(File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(entries.size());
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                out.writeUTF(item.getKey());
                out.writeUTF(item.getValue().hash);
                for (long value : item.getValue().stamp) out.writeLong(value);
            }
        }
        AtomicFiles.writeBytes(file, bytes.toByteArray());
    }

    private static final class Entry {
        final String hash;
        final long[] stamp;

        Entry(String hash, long[] stamp) {
            this.hash = hash;
            this.stamp = stamp;
        }
    }
}
