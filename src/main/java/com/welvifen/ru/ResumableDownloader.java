/*
 * Downloads a manifest artifact to a destination file, resuming from a .part file with HTTP Range
 * requests and checking size and SHA-256 before the file is moved into place. download returns
 * early if the destination already matches, and otherwise requests from the current .part length
 * through open. open follows redirects by hand and passes each URL to
 * SignedManifest.requireTrustedUrl. A 206 with a matching Content-Range appends, a 200 restarts
 * from zero, and a 416 with an already full .part skips the transfer. The finished .part is
 * hashed, deleted on mismatch, and moved over the destination.
 */
package com.welvifen.ru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ResumableDownloader {
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");

    private ResumableDownloader() { }

    /**
     * Receives the bytes held so far, including any resumed prefix, and the artifact size. It is
     * called after each chunk, or once with size and size when the destination already matches.
     */
    interface Progress {
        void onProgress(long loaded, long total);
    }

    static File download(SignedManifest.Artifact artifact,
                         File destination,
                         Progress progress) throws Exception {
        AtomicFiles.ensureDirectory(destination.getParentFile());
        if (isComplete(destination, artifact)) {
            progress.onProgress(artifact.size, artifact.size);
            return destination;
        }
        // A destination that fails isComplete, for example one with the wrong hash, is removed
        // before downloading.
        if (destination.exists() && !destination.delete()) {
            throw new IllegalStateException("Не удалось удалить повреждённый cache blob");
        }

        File partial = new File(destination.getParentFile(), destination.getName() + ".part");
        // A .part longer than the artifact cannot be a prefix of it, so it is emptied.
        if (partial.length() > artifact.size) truncate(partial);

        long offset = partial.length();
        HttpURLConnection connection = open(artifact.url, offset);
        int code = connection.getResponseCode();
        // A 206 counts as a resume only when bytes were requested from a non-zero offset; a 206
        // for offset 0 falls to the final branch and throws.
        boolean appending = offset > 0 && code == 206;
        if (appending) {
            String header = connection.getHeaderField("Content-Range");
            Matcher range = header == null ? null : CONTENT_RANGE.matcher(header.trim());
            // The range must start exactly at offset and state the artifact size. With offset 1000
            // and size 5000, "bytes 1000-4999/5000" passes, while "bytes 0-4999/5000" and "bytes
            // 1000-4999/6000" throw.
            if (range == null || !range.matches()
                    || Long.parseLong(range.group(1)) != offset
                    || Long.parseLong(range.group(2)) < offset
                    || Long.parseLong(range.group(2)) >= artifact.size
                    || Long.parseLong(range.group(3)) != artifact.size) {
                connection.disconnect();
                throw new IllegalStateException("Сервер вернул неверный Content-Range");
            }
        } else if (code == 200) {
            // A 200 carries the full body, so the .part is emptied and offset reset so progress
            // counts from zero.
            truncate(partial);
            offset = 0;
        } else if (code == 416 && partial.length() == artifact.size) {
            connection.disconnect();
        } else {
            connection.disconnect();
            throw new IllegalStateException("HTTP " + code + " при скачивании blob");
        }

        // No body is read for 416; for a 200 the stream is opened without append, so it overwrites
        // from the start.
        if (code != 416) try {
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial, appending)) {
                byte[] buffer = new byte[1024 * 1024];
                long loaded = offset;
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                    loaded += count;
                    // The check runs after the write, so the .part can briefly hold extra bytes;
                    // the next call empties it because its length then exceeds the size.
                    if (loaded > artifact.size) {
                        throw new SecurityException(
                                "Сервер прислал blob больше manifest size");
                    }
                    progress.onProgress(loaded, artifact.size);
                }
                output.flush();
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }

        // A stream that ended early keeps its .part, so the next call resumes from that length.
        if (partial.length() != artifact.size) {
            throw new IllegalStateException(
                    "Загрузка прервана: " + partial.length() + " из " + artifact.size);
        }
        String actual = Hashing.sha256(partial);
        // A wrong hash deletes the .part, so the next attempt starts from zero instead of resuming
        // corrupt data.
        if (!Hashing.equalsHex(artifact.sha256, actual)) {
            if (!partial.delete()) {
                throw new SecurityException(
                        "SHA-256 неверен; повреждённый .part не удалён");
            }
            throw new SecurityException(
                    "SHA-256 скачанного blob не совпадает с manifest");
        }
        AtomicFiles.move(partial, destination);
        return destination;
    }

    /**
     * Hashes the whole file, but only when its length already equals the artifact size.
     */
    private static boolean isComplete(File file, SignedManifest.Artifact artifact)
            throws Exception {
        return file.isFile() && file.length() == artifact.size
                && Hashing.equalsHex(artifact.sha256, Hashing.sha256(file));
    }

    private static void truncate(File file) throws Exception {
        AtomicFiles.ensureDirectory(file.getParentFile());
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            output.setLength(0);
            output.getFD().sync();
        }
    }

    /**
     * Makes at most six requests, the first plus five redirects. It returns the first non-3xx
     * response, or a 304, and resends the Range header on every hop.
     */
    private static HttpURLConnection open(String url, long offset) throws Exception {
        // Redirects are followed manually so every hop is checked against the trusted hosts.
        for (int redirects = 0; redirects <= 5; redirects++) {
            SignedManifest.requireTrustedUrl(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(45_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "CABAL-RU-CBT/1");
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code < 300 || code >= 400 || code == 304) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                throw new IllegalStateException("Redirect без Location");
            }
            url = new URI(url).resolve(location).toString();
        }
        throw new IllegalStateException("Слишком много HTTP redirect");
    }
}
