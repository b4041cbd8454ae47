/*
 * Streams an APK over HTTP into a staging file, continuing from the file's current length with a
 * Range request when the server answers 206 with a matching Content-Range, or rewriting it from
 * zero when the answer is 200. Progress receives done, size and a TransferRate speed after every
 * written chunk. cancel(), called from another thread, sets a volatile flag and disconnects the
 * live connection. checkpoint() turns that flag, or thread interruption, into
 * InterruptedIOException before connecting, after the response code, per chunk and in the
 * IOException handler, so a cancelled run ends as APK_CANCELLED rather than as the I/O error the
 * disconnect provokes.
 */
package com.welvifen.ru;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the launcher APK into a staging file, resuming with a Range request from the bytes
 * already there. Failures carry APK_ codes as ApkSelfUpdate shows them.
 */
final class ApkDownload {
    /**
     * Called on the fetching thread: after every chunk with the current speed, or once with speed
     * 0 when the staging file is already complete.
     */
    interface Progress {
        void update(long done, long size, double speed);
    }

    /**
     * Both fields are volatile because cancel() runs on a different thread from fetch();
     * connection holds the in-flight connection so cancel() can disconnect it, and it is null
     * between fetches.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    void fetch(String url, File staging, long size, Progress progress) throws Exception {
        // A staging file longer than the APK cannot be a prefix of it, so it starts again.
        if (staging.length() > size) truncate(staging);
        long done = staging.length();
        // A staging file of exactly the expected length is reported as done without any network
        // request; checking its content is left to the caller.
        if (done == size) {
            progress.update(done, size, 0);
            return;
        }
        checkpoint();
        HttpURLConnection response = (HttpURLConnection) new URL(url).openConnection();
        connection = response;
        try {
            response.setInstanceFollowRedirects(false);
            response.setConnectTimeout(15_000);
            response.setReadTimeout(30_000);
            response.setRequestProperty("Accept-Encoding", "identity");
            // For example, 1000 bytes already staged sends "bytes=1000-"; an empty file sends no
            // Range and expects a 200.
            if (done > 0) response.setRequestProperty("Range", "bytes=" + done + "-");
            int code = response.getResponseCode();
            checkpoint();
            // Appending needs both a resume and a 206; a 200 means the server sent the whole body,
            // so the file is rewritten from the start.
            boolean append = done > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (append) {
                String range = response.getHeaderField("Content-Range");
                // The reply must cover exactly the missing tail, e.g. "bytes 1000-4999/5000" for
                // done 1000 and size 5000; anything else is refused before a byte is written.
                if (range == null || !range.trim().startsWith("bytes " + done + "-")
                        || !range.trim().endsWith("/" + size)) {
                    throw new IOException("APK_RANGE");
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The FileOutputStream below then opens with append false, which truncates the old
                // prefix before the full body replaces it.
                done = 0;
            } else {
                throw new IOException("APK_HTTP");
            }
            TransferRate rate = new TransferRate();
            try (InputStream input = response.getInputStream();
                 FileOutputStream output = new FileOutputStream(staging, append)) {
                byte[] buffer = new byte[262_144];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    checkpoint();
                    // Checked before the write, so the staging file never grows past the expected
                    // size even if the server sends extra bytes.
                    if (done + read > size) throw new IOException("APK_SIZE");
                    output.write(buffer, 0, read);
                    done += read;
                    long now = SystemClock.elapsedRealtime();
                    rate.add(read, now);
                    progress.update(done, size, rate.speed(now));
                }
                // Forces the bytes to disk so a later resume starts from what was really stored.
                output.getFD().sync();
            }
            // A stream that ends early, e.g. 4000 of 5000 bytes, keeps those 4000 bytes for the
            // next Range request.
            if (done != size) throw new IOException("APK_INCOMPLETE");
        } catch (IOException error) {
            // A disconnect from cancel() usually surfaces here as an IOException; re-checking the
            // flag reports it as APK_CANCELLED.
            checkpoint();
            throw error;
        } finally {
            response.disconnect();
            connection = null;
        }
    }

    /** Breaks a running fetch off; the bytes already written stay for the next try. */
    void cancel() {
        // The flag is set before the disconnect, so the IOException the disconnect causes in
        // fetch() already sees it.
        cancelled = true;
        HttpURLConnection running = connection;
        if (running != null) running.disconnect();
    }

    private void checkpoint() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("APK_CANCELLED");
        }
    }

    private static void truncate(File file) throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            output.setLength(0);
        }
    }
}
