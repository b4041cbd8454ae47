/*
 * Installs a signed manifest's common, platform engine and optional resources archives by
 * streaming them over HTTP and checking them against the manifest. install first reads only the
 * leading package-index entry of each archive, checks its tree hash and unpacked size against the
 * manifest, and keeps it by URL, which fixes the progress totals. If the transaction reports
 * nothing to install, the files already on disk are hashed against those indexes; otherwise a
 * StreamTransaction install runs. extract reads the indexes and counters through a thread-local
 * set by install, so it only works on that thread while install is running.
 */
package com.welvifen.ru;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class LegacyStreaming {
    /**
     * Receives six running counters: archive bytes downloaded and their total, unpacked bytes
     * checked and their total, and files done and their total.
     */
    interface Progress { void progress(long downloaded, long downloadTotal, long checked, long checkTotal, long files, long fileTotal) throws Exception; }
    /**
     * Holds the instance of the install call running on this thread, so extract can share its
     * indexes and counters; install clears it in its finally block.
     */
    private static final ThreadLocal<LegacyStreaming> ACTIVE = new ThreadLocal<>();
    private final Progress progress;
    private final Map<String, PackageIndex> indexes = new HashMap<>();
    private long downloaded, total, checked, checkTotal, files, fileTotal;
    private LegacyStreaming(Progress progress) { this.progress = progress; }
    /**
     * Called after each unit of work; checking the interrupt flag here lets a cancelled thread
     * stop mid-download with InterruptedIOException, and any exception from the listener aborts
     * the operation as well.
     */
    private void emit() throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        progress.progress(downloaded, total, checked, checkTotal, files, fileTotal);
    }
    /**
     * Follows redirects by hand so every hop passes requireTrustedUrl before it is contacted; at
     * most six requests are made, and anything but a final 200 fails after the connection is
     * closed.
     */
    static HttpURLConnection open(String raw) throws Exception {
        String url = raw;
        for (int r = 0; r < 6; r++) {
            SignedManifest.requireTrustedUrl(url);
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setInstanceFollowRedirects(false); http.setConnectTimeout(15000);
            http.setReadTimeout(30000); http.setRequestProperty("Accept-Encoding", "identity");
            int code = http.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = http.getHeaderField("Location"); http.disconnect();
                if (location == null) throw new IOException("REDIRECT");
                url = new URI(url).resolve(location).toString(); continue;
            }
            if (code != 200) { http.disconnect(); throw new IOException("HTTP_" + code); }
            return http;
        }
        throw new IOException("REDIRECT_LIMIT");
    }

    /**
     * Indexes are fetched for every artifact before any install decision, so fileTotal and
     * checkTotal are complete before the first emit.
     */
    static void install(Context context, SignedManifest manifest, String platform, Progress listener) throws Exception {
        LegacyStreaming streaming = new LegacyStreaming(listener);
        ACTIVE.set(streaming);
        StreamTransaction transaction;
        List<SignedManifest.Artifact> installable;
        try {
        // Recovery of an interrupted install happens before anything is checked or written.
        transaction = new StreamTransaction(context); transaction.recoverInterruptedInstall();
        installable = new ArrayList<>(Arrays.asList(manifest.common, manifest.engine(platform)));
        if (manifest.resources != null) installable.add(manifest.resources);
        for (int i = 0; i < installable.size(); i++) {
            SignedManifest.Artifact artifact = installable.get(i); streaming.total += artifact.size; streaming.checkTotal += artifact.unpackedSize;
            HttpURLConnection connection = open(artifact.url);
            try (InputStream raw = connection.getInputStream(); ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null || !"_reborn/package-index.json".equals(entry.getName())) throw new SecurityException("PACKAGE_INDEX");
                // The index must be the first ZIP entry and is read with a 32 MiB cap; its group
                // comes from the list position: 0 is common, 1 is engine with the platform, 2 is
                // resources.
                PackageIndex index = new PackageIndex(AtomicFiles.readBytes(zip, 33554432L), i == 0 ? "common" : i == 1 ? "engine" : "resources", i == 1 ? platform : null);
                if (!index.treeSha256.equals(artifact.treeSha256) || index.totalSize != artifact.unpackedSize) throw new SecurityException("PACKAGE_INDEX_HASH");
                // Indexes are keyed by artifact URL, which extract uses to find them, so two
                // artifacts with the same URL would share one entry.
                streaming.indexes.put(artifact.url, index); streaming.fileTotal += index.records.size();
            } finally { connection.disconnect(); }
        }
        streaming.emit();
        if (!transaction.needsInstall(manifest, platform)) {
            for (SignedManifest.Artifact artifact : installable) for (PackageIndex.Record record : streaming.indexes.get(artifact.url).records.values()) {
                File current = new File(context.getFilesDir(), record.path);
                // A file that is missing or has the wrong length or hash fails the whole call;
                // nothing is repaired here.
                if (!current.isFile() || current.length() != record.size || !Hashing.sha256(current).equals(record.sha256)) throw new IOException("LEGACY_CONTENT_CHANGED_REQUIRES_CURRENT_MANIFEST");
                streaming.checked += record.size; streaming.files += 1; streaming.emit();
            }
            // Zeroing the download total tells the listener that nothing will be downloaded.
            streaming.total = 0; streaming.emit(); return;
        }
        // Space is required for the full unpacked size of all archives, not only for changed
        // files.
        StorageSpace.require(streaming.checkTotal, new StatFs(context.getFilesDir().getPath()).getAvailableBytes());
        transaction.install(manifest, platform, new File("network"), new File("network"), manifest.resources == null ? null : new File("network"));
        streaming.emit();
        } finally { ACTIVE.remove(); }
    }
    /**
     * The archive is streamed again from artifact.url; files are checked against the index stored
     * by install, while the embedded index is only compared by tree hash. allPaths gathers paths
     * across calls that pass the same set, so a path already added by another archive is rejected.
     */
    static void extract(File zipFile, File destination, SignedManifest.Artifact artifact, String group, String platform, Set<String> allPaths) throws Exception {
        LegacyStreaming streaming = ACTIVE.get(); PackageIndex index = streaming.indexes.get(artifact.url);
        Set<String> archivePaths = new HashSet<>(); HttpURLConnection connection = open(artifact.url); MessageDigest zipDigest = MessageDigest.getInstance("SHA-256"); long[] zipBytes = new long[1];
        long unpackedTotal = 0;
        try (InputStream raw = connection.getInputStream()) {
            // Counts and hashes the transport bytes of the archive while it is being read.
            InputStream body = new FilterInputStream(raw) {
                @Override public int read(byte[] data, int offset, int count) throws IOException {
                    // Each chunk counts toward this archive and the shared download counter; going
                    // past artifact.size stops the read before the extra bytes are hashed, and
                    // exceptions from emit are wrapped because read may only throw IOException.
                    int value = in.read(data, offset, count); if (value > 0) { zipBytes[0] += value; streaming.downloaded += value; if (zipBytes[0] > artifact.size) throw new IOException("ZIP_SIZE"); zipDigest.update(data, offset, value); try { streaming.emit(); } catch (Exception error) { throw new IOException(error); } }
                    return value; }
                // Single-byte reads go through the array read so no byte escapes counting and
                // hashing.
                @Override public int read() throws IOException { byte[] one = new byte[1]; int value = read(one, 0, 1); return value < 0 ? -1 : one[0] & 0xFF; }
            };
            try (ZipInputStream zip = new ZipInputStream(body)) {
                ZipEntry meta = zip.getNextEntry();
                if (meta == null || !"_reborn/package-index.json".equals(meta.getName())) throw new SecurityException("PACKAGE_INDEX");
                PackageIndex embedded = new PackageIndex(AtomicFiles.readBytes(zip, 33554432L), group, platform);
                if (!embedded.treeSha256.equals(artifact.treeSha256)) throw new SecurityException("PACKAGE_INDEX_HASH");
                zip.closeEntry(); byte[] buffer = new byte[262144]; ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String path = PackageIndex.validatePath(entry.getName()); PackageIndex.Record record = index.records.get(path);
                    // Directories, paths not in the index, and paths repeated in this archive or
                    // already in allPaths are all rejected.
                    if (entry.isDirectory() || record == null || !archivePaths.add(path) || !allPaths.add(path)) throw new SecurityException("ZIP_ENTRY");
                    // The canonical output path must lie strictly inside the destination, so a
                    // path that resolves to the destination itself or outside it fails.
                    File output = new File(destination, path).getCanonicalFile(); if (!output.getPath().startsWith(destination.getCanonicalPath() + File.separator)) throw new SecurityException("ZIP_PATH");
                    AtomicFiles.ensureDirectory(output.getParentFile()); long recordBytes = 0; MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (FileOutputStream out = new FileOutputStream(output)) {
                        for (int count; (count = zip.read(buffer)) != -1; ) {
                            // Both the per-file and the archive-wide limits are checked before the
                            // buffer is written, so an oversized entry never writes past its
                            // record size.
                            recordBytes += count; unpackedTotal += count; if (recordBytes > record.size || unpackedTotal > artifact.unpackedSize) throw new IOException("ZIP_UNPACKED_SIZE");
                            out.write(buffer, 0, count); digest.update(buffer, 0, count); streaming.checked += count; streaming.emit();
                        }
                        // Each file is synced to storage before its hash is accepted.
                        out.getFD().sync();
                    }
                    if (recordBytes != record.size || !StreamingUpdate.hex(digest.digest()).equals(record.sha256)) throw new SecurityException("FILE_CHECKSUM");
                    streaming.files += 1; streaming.emit(); zip.closeEntry();
                }
                // Read the rest of the archive so the whole transport hash covers it.
                while (body.read(buffer) != -1) { }
            }
        } finally { connection.disconnect(); }
        // Since every archive path was unique and present in the index, equal counts mean every
        // indexed file arrived; the byte count and SHA-256 of the whole transport stream, and the
        // unpacked total, must also match the manifest.
        if (zipBytes[0] != artifact.size || !StreamingUpdate.hex(zipDigest.digest()).equals(artifact.sha256) || archivePaths.size() != index.records.size() || unpackedTotal != artifact.unpackedSize) throw new SecurityException("ZIP_CHECKSUM");
    }
}
