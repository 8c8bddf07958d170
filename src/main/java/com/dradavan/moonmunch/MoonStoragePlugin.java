/*
 * Keeps account values encrypted in a private SharedPreferences file with an AES-256-GCM key held
 * in the Android Keystore, created on first use under a fixed alias. Each value is stored as
 * "v1:", the Base64 IV, ":" and the Base64 ciphertext with tag. The preference key is bound in as
 * associated data, so a value copied under another key fails to decrypt. The static helpers serve
 * the rewarded plugin. get, set and remove expose only four keys to the web layer, so the rewarded
 * receipt key cannot be reached through them. All access holds LOCK.
 */
package com.dradavan.moonmunch;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "MoonStorage")
public class MoonStoragePlugin extends Plugin {
    private static final String PREFERENCES = "moon_munch_secure_account_v1";
    private static final String ALIAS = "com.dradavan.moonmunch.account.v1";
    /**
     * Shared with the rewarded plugin; the monitor is reentrant, so a caller already holding it
     * can call the helpers.
     */
    static final Object LOCK = new Object();

    /**
     * Rejects the call and returns null for any other key; callers return at once without touching
     * the call again.
     */
    private String allowedKey(PluginCall call) {
        String key = call.getString("key", "");
        if ("token".equals(key) || "recovery".equals(key) || "googlePending".equals(key) ||
                "rewardedPending".equals(key)) return key;
        call.reject("Choose a supported account storage key.");
        return null;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reuses the keystore entry if the alias exists, otherwise generates a 256-bit GCM key with no
     * padding. The keystore chooses the IV at each encryption.
     */
    private static SecretKey encryptionKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Returns null for an absent key. It throws on a wrong prefix, a part count other than three,
     * an IV not 12 bytes long, or a tag or associated-data mismatch. The -1 limit keeps empty
     * trailing fields, so "v1:x:" still counts as three parts.
     */
    static String readStored(Context context, String key) throws Exception {
        synchronized (LOCK) {
            String stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(key, null);
            if (stored == null) return null;
            String[] parts = stored.split(":", -1);
            if (parts.length != 3 || !"v1".equals(parts[0])) throw new IllegalStateException();
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            if (iv.length != 12) throw new IllegalStateException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        }
    }

    /**
     * commit writes synchronously; a false result is raised as an exception so callers never
     * assume a failed write succeeded.
     */
    static void writeStored(Context context, String key, String value) throws Exception {
        synchronized (LOCK) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            String encoded = "v1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
            if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(key, encoded).commit()) throw new IllegalStateException();
        }
    }

    static void removeStored(Context context, String key) throws Exception {
        synchronized (LOCK) {
            if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .remove(key).commit()) throw new IllegalStateException();
        }
    }

    /**
     * A missing value resolves as JSON null; any read or decryption error rejects.
     */
    @PluginMethod
    public void get(PluginCall call) {
        String key = allowedKey(call);
        if (key == null) return;
        synchronized (LOCK) {
            try {
                String value = readStored(getContext(), key);
                JSObject result = new JSObject();
                result.put("value", value == null ? JSONObject.NULL : value);
                call.resolve(result);
            } catch (Exception failure) {
                call.reject("Secure account storage could not be read. Recover your account to sign in again.");
            }
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = allowedKey(call);
        if (key == null) return;
        String value = call.getString("value");
        // Accepts 1 to 8192 characters; null, empty or longer values are rejected before
        // encryption.
        if (value == null || value.isEmpty() || value.length() > 8192) {
            call.reject("Choose a supported account value.");
            return;
        }
        synchronized (LOCK) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
                cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
                String encoded = "v1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                        Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                            Base64.NO_WRAP);
                if (!preferences().edit().putString(key, encoded).commit())
                    throw new IllegalStateException();
                // The value is already committed when this runs, so an exception here still
                // rejects the call while the new value stays stored.
                if ("token".equals(key)) MoonNotificationsPlugin.validBinding(getContext());
                call.resolve();
            } catch (Exception failure) {
                call.reject("Secure account storage could not be saved. Please try again.");
            }
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = allowedKey(call);
        if (key == null) return;
        synchronized (LOCK) {
            // Removing an absent key still commits and resolves. Only a token removal calls
            // clearState, and a failed commit rejects without touching that state.
            if (preferences().edit().remove(key).commit()) {
                if ("token".equals(key)) MoonNotificationsPlugin.clearState(getContext());
                call.resolve();
            }
            else call.reject("Secure account storage could not be cleared. Please try again.");
        }
    }
}
