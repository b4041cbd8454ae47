/*
 * Downloads a manifest and its detached signature from a source URL that must pass
 * requireTrustedUrl, then hands both to SignedManifest for verification and parsing. Each request
 * follows redirects by hand so every hop is checked the same way.
 */
package com.welvifen.ru;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

final class ManifestClient {
    private ManifestClient() { }

    static SignedManifest fetch(Context context, String source) throws Exception {
        SignedManifest.requireTrustedUrl(source);
        // The manifest body is capped at 2 MiB (2L << 20 = 2,097,152 bytes) and the signature,
        // fetched from the same URL with ".sig" appended, at 64 KiB.
        byte[] json = get(source, 2L << 20);
        byte[] signature = get(source + ".sig", 64L << 10);
        return SignedManifest.verifyAndParse(context, json, signature);
    }

    private static byte[] get(String source, long limit) throws Exception {
        String current = source;
        // At most six requests: the first plus five redirects; a missing Location or any final
        // status other than 200 fails.
        for (int redirect = 0; redirect <= 5; redirect++) {
            SignedManifest.requireTrustedUrl(current);
            HttpURLConnection http = (HttpURLConnection) new URL(current).openConnection();
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(15_000); http.setReadTimeout(30_000);
            http.setRequestProperty("Accept-Encoding", "identity");
            http.setRequestProperty("User-Agent", "CABAL-RU-CBT/1");
            int code = http.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = http.getHeaderField("Location"); http.disconnect();
                if (location == null) throw new IllegalStateException("Redirect без Location");
                current = new URI(current).resolve(location).toString(); continue;
            }
            if (code != 200) { http.disconnect(); throw new IllegalStateException("HTTP " + code + " для " + current); }
            try (InputStream in = http.getInputStream()) { return AtomicFiles.readBytes(in, limit); }
            finally { http.disconnect(); }
        }
        throw new IllegalStateException("Слишком много HTTP redirect");
    }
}
