/*
 * Returns the stream unchanged for a missing, blank or identity encoding, wraps it in a gzip
 * decoder with a 64 KiB buffer for gzip, and rejects any other encoding.
 */
package com.welvifen.ru;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

final class ManifestTransport {
    static InputStream decoded(InputStream raw, String encoding) throws IOException {
        if (encoding == null || encoding.trim().isEmpty() || encoding.trim().equalsIgnoreCase("identity")) return raw;
        if (!encoding.trim().equalsIgnoreCase("gzip")) throw new IOException("MANIFEST_ENCODING");
        return new GZIPInputStream(raw, 64 * 1024);
    }
}
