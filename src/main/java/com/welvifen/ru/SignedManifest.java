/*
 * Verifies a release manifest's Ed25519 signature against a public key shipped in the app assets,
 * then parses the signed JSON into validated artifact descriptions. verifyAndParse is the only way
 * to build an instance, so parsing and every field check run only after the signature passes. Each
 * nested Artifact rejects download URLs that are not HTTPS on the allowed update host,
 * non-positive versions or sizes, and hashes that Hashing.isSha256 refuses.
 */
package com.welvifen.ru;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;

import org.json.JSONObject;

/** Single Ed25519-signed manifest shared by every update artifact. */
final class SignedManifest {
    /**
     * The exact bytes the signature was checked over, kept next to the JSON parsed from them.
     */
    final byte[] canonicalBytes;
    final JSONObject json;
    final Artifact launcher;
    final Artifact common;
    final Artifact resources;
    final String releaseId;
    final String channel;
    final long gameVersion;
    final JSONObject engines;

    private SignedManifest(byte[] bytes, JSONObject json) throws Exception {
        canonicalBytes = bytes;
        this.json = json;
        if (json.getInt("schema") != 1) {
            throw new IllegalArgumentException("Неподдерживаемая схема manifest");
        }
        releaseId = AtomicFiles.safeId(json.getString("releaseId"));
        channel = json.getString("channel");
        if (!channel.matches("[a-z0-9._-]{1,32}")) {
            throw new IllegalArgumentException("Некорректный канал обновления");
        }
        gameVersion = json.getLong("gameVersion");
        // launcher is optional, so an absent key or a JSON null yields null; it is parsed without
        // the package inventory fields that common, resources and engines require.
        launcher = json.has("launcher") && !json.isNull("launcher")
                ? new Artifact(json.getJSONObject("launcher"), false) : null;
        common = new Artifact(json.getJSONObject("common"), true);
        resources = json.has("resources") && !json.isNull("resources")
                ? new Artifact(json.getJSONObject("resources"), true) : null;
        engines = json.getJSONObject("engines");
        if (!engines.has("x86_64") || !engines.has("arm64-v8a")) {
            throw new IllegalArgumentException("Manifest не содержит два обязательных ABI");
        }
        // Both required ABI entries are built once and discarded, so that a malformed engine
        // description rejects the whole manifest here rather than later in engine().
        new Artifact(engines.getJSONObject("x86_64"), true);
        new Artifact(engines.getJSONObject("arm64-v8a"), true);
    }

    /**
     * Re-parses the entry on each call; an ABI missing from engines makes getJSONObject throw.
     */
    Artifact engine(String abi) throws Exception {
        return new Artifact(engines.getJSONObject(abi), true);
    }

    static final class Artifact {
        final String url;
        final String sha256;
        final long size;
        final long version;
        final long unpackedSize;
        final String treeSha256;

        /**
         * Alternate keys are accepted: versionCode wins over version and apkUrl over url, so
         * {"versionCode":5,"version":3} gives version 5. When tree is true, unpackedSize and
         * treeSha256 are required too, and both hashes are lowercased before validation.
         */
        Artifact(JSONObject value, boolean tree) throws Exception {
            version = value.getLong(value.has("versionCode") ? "versionCode" : "version");
            url = value.getString(value.has("apkUrl") ? "apkUrl" : "url");
            size = value.getLong("size");
            sha256 = value.getString("sha256").toLowerCase(Locale.ROOT);
            unpackedSize = tree ? value.getLong("unpackedSize") : 0;
            treeSha256 = tree ? value.getString("treeSha256").toLowerCase(Locale.ROOT) : null;
            requireTrustedUrl(url);
            if (version < 1 || size < 1 || !Hashing.isSha256(sha256)) {
                throw new IllegalArgumentException("Некорректное описание артефакта");
            }
            if (tree && (unpackedSize < 1 || !Hashing.isSha256(treeSha256))) {
                throw new IllegalArgumentException("Некорректный package inventory");
            }
        }
    }

    static SignedManifest verifyAndParse(Context context, byte[] manifest, byte[] signatureText) throws Exception {
        byte[] publicKey;
        try (InputStream input = context.getAssets().open("reborn/update_public_key.der")) {
            publicKey = AtomicFiles.readBytes(input, 65536);
        }
        EdDSAPublicKey key = new EdDSAPublicKey(new X509EncodedKeySpec(publicKey));
        // The signature file is Base64 text, and trimming drops surrounding whitespace such as a
        // trailing newline before decoding.
        byte[] encodedSignature = Base64.decode(new String(signatureText, StandardCharsets.US_ASCII).trim(), Base64.DEFAULT);
        EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initVerify(key);
        // Verification covers the raw bytes before any JSON parsing, so even a whitespace-only
        // change to the file invalidates the manifest.
        if (!engine.verifyOneShot(manifest, encodedSignature)) {
            throw new SecurityException("Цифровая подпись manifest недействительна");
        }
        JSONObject json = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
        return new SignedManifest(manifest, json);
    }

    /**
     * Requires the https scheme and a non-null host that equals the update domain or ends with a
     * dot followed by it, so a host that merely ends with the same letters fails. URLs with user
     * info are rejected, and a malformed string makes the URI constructor throw.
     */
    static void requireTrustedUrl(String value) throws Exception {
        URI parsed = new URI(value);
        String host = parsed.getHost();
        if (!"https".equalsIgnoreCase(parsed.getScheme()) || host == null
                || (!"launcher.updates.example".equalsIgnoreCase(host)
                && !host.toLowerCase(Locale.ROOT).endsWith(".launcher.updates.example"))
                || parsed.getUserInfo() != null) {
            throw new SecurityException("Разрешены только HTTPS URL домена launcher.updates.example");
        }
    }
}
