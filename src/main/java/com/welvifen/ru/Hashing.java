/*
 * SHA-256 helpers: a format check, a streaming file digest rendered through StreamingUpdate.hex,
 * and a hex comparison.
 */
package com.welvifen.ru;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** SHA-256 digests as the manifests write them: 64 lowercase hex digits. */
final class Hashing {
    private Hashing() {
    }

    static boolean isSha256(String value) {
        // The whole string must match, so uppercase or 63-digit values fail, e.g. "A" repeated 64
        // times.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            // A fixed 256 KiB buffer keeps memory use flat whatever the file size.
            byte[] buffer = new byte[262144];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        return StreamingUpdate.hex(digest.digest());
    }

    /** Compares in constant time; a null digest equals nothing. */
    static boolean equalsHex(String first, String second) {
        // Both sides are lowercased, so "AB..." equals "ab..."; strings of different lengths
        // compare unequal.
        return first != null && second != null && MessageDigest.isEqual(
                first.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII),
                second.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
    }
}
