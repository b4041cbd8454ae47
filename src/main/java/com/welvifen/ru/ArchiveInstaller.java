/*
 * Unpacks a release ZIP into a destination directory only after checking it against a signed
 * manifest entry. The first entry must be the package index, whose tree hash and total size are
 * matched against the artifact. From then on, the index records decide which paths may appear and
 * what size and SHA-256 each must have. Every later entry is streamed to disk while its byte count
 * and digest are tracked, and a completeness check follows the loop.
 */
package com.welvifen.ru;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Защищённая раскладка ZIP.
 *
 * <p>ZIP — это transport; {@code package-index.json} внутри него является
 * полным каталогом.
 */
final class ArchiveInstaller {
    private ArchiveInstaller() {}

    /**
     * @param claimed пути, уже распакованные ранее;
     *                общий набор исключает повторную выдачу файла.
     */
    static void extractInto(File zip, File destination,
                            SignedManifest.Artifact artifact,
                            String indexKey,
                            String payloadKey,
                            Set<String> claimed) throws Exception {
        // The trailing separator makes the prefix test reject a sibling such as "dest-other" whose
        // canonical path merely starts with the same characters.
        String rootPrefix = destination.getCanonicalPath() + File.separator;

        try (InputStream raw = new FileInputStream(zip);
             ZipInputStream archive = new ZipInputStream(raw)) {
            PackageIndex index = null;
            long written = 0;
            // Paths produced by this archive; unlike claimed it lives for one call only and feeds
            // the final count.
            Set<String> emitted = new HashSet<>();

            for (ZipEntry entry; (entry = archive.getNextEntry()) != null; ) {
                String relative = PackageIndex.validatePath(entry.getName());
                if (entry.isDirectory()) {
                    throw new SecurityException("Каталоги как ZIP entries запрещены: " + relative);
                }

                if (index == null) {
                    if (!"_reborn/package-index.json".equals(relative)) {
                        throw new SecurityException("Package index должен быть первым файлом ZIP");
                    }
                    // Reads at most 33554432 bytes (32 MiB) of the index entry into memory.
                    index = new PackageIndex(AtomicFiles.readBytes(archive, 33554432L),
                            indexKey, payloadKey);
                    if (!Hashing.equalsHex(artifact.treeSha256, index.treeSha256)
                            || artifact.unpackedSize != index.totalSize) {
                        throw new SecurityException("Package index не соответствует signed manifest");
                    }
                    // closeEntry followed by continue skips the writing path, so the index itself
                    // never lands in the destination.
                    archive.closeEntry();
                    continue;
                }

                PackageIndex.Record expected = index.records.get(relative);
                // The add calls run only when a record exists: a repeat inside this ZIP fails on
                // emitted, while a path already produced by an earlier call with the same set
                // fails on claimed.
                if (expected == null || !emitted.add(relative) || !claimed.add(relative)) {
                    throw new SecurityException("Неожиданный или повторный файл: " + relative);
                }
                File output = new File(destination, relative);
                if (!output.getCanonicalPath().startsWith(rootPrefix)) {
                    throw new SecurityException("ZIP path traversal: " + relative);
                }
                AtomicFiles.ensureDirectory(output.getParentFile());
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long bytes = 0;
                try (FileOutputStream out = new FileOutputStream(output, false)) {
                    byte[] buffer = new byte[1 << 20];
                    for (int n; (n = archive.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        bytes += n;
                        written += n;
                        // Checked per chunk, so an oversized entry is stopped while streaming
                        // instead of after the whole entry has been read.
                        if (bytes > expected.size || written > index.totalSize) {
                            throw new SecurityException("Распакованный файл превышает signed size");
                        }
                    }
                    out.flush();
                    out.getFD().sync();
                }
                // Exact equality here catches files that are too short, which the in-loop check
                // cannot see.
                if (bytes != expected.size
                        || !Hashing.equalsHex(expected.sha256, hex(digest.digest()))) {
                    throw new SecurityException("SHA-256 распакованного файла неверен: " + relative);
                }
                archive.closeEntry();
            }
            // Each emitted path is a distinct index record, so equal counts mean every record was
            // written; a ZIP holding only the index fails here.
            if (index == null
                    || emitted.size() != index.records.size()
                    || written != index.totalSize) {
                throw new SecurityException("Package неполон");
            }
        }
    }

    /**
     * Formats each byte as two lowercase hex digits; masking with 0xff turns byte -1 into 255, so
     * it prints as "ff" instead of a negative value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }
}
