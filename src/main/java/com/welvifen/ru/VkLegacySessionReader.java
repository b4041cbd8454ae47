/*
 * Reads a session string stored under an id in private preferences as "v2:alias:iv:ciphertext",
 * and decrypts it with AES-GCM using the Android Keystore key named by the alias. A missing
 * preference reads as an empty string, so isV2 returns false and readV2 fails the format check.
 */
package com.welvifen.ru;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Расшифровывает сохранённую сессию VK формата v2 ключом из Android Keystore. */
public final class VkLegacySessionReader {
    private VkLegacySessionReader() { }

    private static String encoded(Context context, String id) {
        return context.getSharedPreferences("cabal_vk_secure", Context.MODE_PRIVATE)
                .getString(id, "");
    }

    public static boolean isV2(Context context, String id) {
        return encoded(context, id).startsWith("v2:");
    }

    public static String readV2(Context context, String id) throws Exception {
        // The limit of -1 keeps trailing empty fields, so "v2:a:b:" still splits into four parts
        // and is rejected by the later checks.
        String[] parts = encoded(context, id).split(":", -1);
        if (parts.length != 4 || !"v2".equals(parts[0])
                || !parts[1].matches("cabal_vk_session_v2_[a-f0-9]{32}")) {
            throw new GeneralSecurityException("Invalid auth cache format");
        }
        byte[] iv = Base64.decode(parts[2], Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(parts[3], Base64.NO_WRAP);
        // GCM takes a 12-byte IV here, and the ciphertext carries a 16-byte tag, so anything
        // shorter cannot be valid.
        if (iv.length != 12 || encrypted.length < 16) {
            throw new GeneralSecurityException("Invalid auth cache bounds");
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before keys can be read.
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(parts[1], null);
        if (key == null) throw new UnrecoverableKeyException("Missing auth cache key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // doFinal checks the 128-bit tag and throws if the data or the key does not match.
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
