/*
 * Keeps an admin session cookie in SharedPreferences, encrypted with an AES-GCM key held in the
 * Android Keystore under a fixed alias. write encrypts the cookie and stores the IV and ciphertext
 * together as one Base64 string, and read splits and decrypts that string. A failure in either
 * path wipes the stored values through clear, so callers get null instead of an exception.
 */
package com.ralrevia.admin;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AdminSessionStore {

    private static final String ALIAS = "ralrevia.admin.session.v1";
    private static final String VALUE = "admin_cookie_encrypted";

    /**
     * Reuses the keystore entry if it exists, otherwise generates it, so the key is created lazily
     * by the first write or stored-value read and shared afterwards.
     */
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS))
            return (SecretKey) keyStore.getKey(ALIAS, null);

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static String read(SharedPreferences preferences) {
        // Drop any unencrypted cookie left under the old key.
        preferences.edit().remove("admin_cookie").apply();
        String encoded = preferences.getString(VALUE, null);
        if (encoded == null) return null;
        try {
            // Stored as "<base64 iv>:<base64 ciphertext>".
            String[] parts = encoded.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] value = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new String(value, StandardCharsets.UTF_8);
        } catch (Exception e) {
            clear(preferences);
            return null;
        }
    }

    static void write(SharedPreferences preferences, String cookie) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher picks one, which is read back through getIV and
            // must be stored for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(
                            cipher.doFinal(cookie.getBytes(StandardCharsets.UTF_8)),
                            Base64.NO_WRAP);
            preferences.edit().remove("admin_cookie").putString(VALUE, encoded).apply();
        } catch (Exception e) {
            // The previous encrypted cookie is removed too, so no stale session outlives a failed
            // write.
            clear(preferences);
        }
    }

    static void clear(SharedPreferences preferences) {
        preferences.edit().remove("admin_cookie").remove(VALUE).apply();
    }
}
