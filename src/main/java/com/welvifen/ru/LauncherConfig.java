/*
 * Reads the manifest URL from a JSON asset bundled in the APK, passing 65,536 as the byte bound to
 * AtomicFiles.readBytes.
 */
package com.welvifen.ru;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The launcher's settings, shipped as assets/reborn/launcher-config.json. */
final class LauncherConfig {
    final String manifestUrl;

    private LauncherConfig(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }

    static LauncherConfig load(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("reborn/launcher-config.json")) {
            JSONObject json = new JSONObject(new String(AtomicFiles.readBytes(input, 65_536),
                    StandardCharsets.UTF_8));
            // getString throws JSONException if the key is missing, so load() fails instead of
            // returning a config without a URL.
            return new LauncherConfig(json.getString("manifestUrl"));
        }
    }
}
