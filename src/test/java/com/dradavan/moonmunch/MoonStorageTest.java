/*
 * Checks MoonStorage. Values for the supported keys token and recovery are kept encrypted under a
 * "v1:" prefix in the moon_munch_secure_account_v1 preferences, read back by get and removed by
 * remove. Other keys, empty values and overlong values are refused. A stored value that was
 * altered, or moved under another key, is refused on read. Removing the token also drops the
 * notification binding.
 */
package com.dradavan.moonmunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;

public class MoonStorageTest extends HostedTest {
    /**
     * A lowercase UUID-shaped player id, also used by the notification and rewarded tests.
     */
    static final String PLAYER = "0123abcd-0123-4567-89ab-0123456789ab";



    /**
     * Opens the plugin's preference file directly, so tests can inspect or alter the raw stored
     * strings.
     */
    private SharedPreferences stored() {
        return host.app.getSharedPreferences("moon_munch_secure_account_v1", Context.MODE_PRIVATE);
    }

    private PluginCall set(String key, String value) {
        return host.call("MoonStorage", "set", new JSObject().put("key", key).put("value", value));
    }

    private PluginCall get(String key) {
        return host.call("MoonStorage", "get", new JSObject().put("key", key));
    }

    @Test
    public void setGetAndRemoveKeepValuesEncrypted() {
        // A key with nothing stored resolves with a null value, not an error.
        assertEquals(JSONObject.NULL, get("token").getResolved().opt("value"));
        host.resolved("MoonStorage", "set", new JSObject().put("key", "token").put("value", "secret-token"));
        host.resolved("MoonStorage", "set", new JSObject().put("key", "recovery").put("value", "recovery words"));
        assertEquals("secret-token", get("token").getResolved().opt("value"));
        assertEquals("recovery words", get("recovery").getResolved().opt("value"));
        String raw = stored().getString("token", "");
        // The raw value has the "v1:" prefix and no trace of the plain text.
        assertTrue(raw.startsWith("v1:"));
        assertFalse(raw.contains("secret-token"));
        host.resolved("MoonStorage", "remove", new JSObject().put("key", "recovery"));
        assertEquals(JSONObject.NULL, get("recovery").getResolved().opt("value"));
    }

    @Test
    public void unsupportedKeysAndValuesAreRejected() {
        assertEquals("Choose a supported account storage key.", set("rewardedReceipt", "x").getErrorMessage());
        assertEquals("Choose a supported account storage key.", get("password").getErrorMessage());
        assertEquals("Choose a supported account value.", set("token", "").getErrorMessage());
        // The length limit: 8193 characters are refused and 8192 accepted; an empty value is
        // refused.
        assertEquals("Choose a supported account value.", set("token", "x".repeat(8193)).getErrorMessage());
        assertNotNull(set("token", "x".repeat(8192)).getResolved());
    }

    @Test
    public void alteredOrMovedValuesAreNotReturned() {
        set("token", "secret-token");
        String raw = stored().getString("token", "");
        // at is the second character after the last colon. It is set to 'B' if it was 'A' and to
        // 'A' otherwise, so exactly one character always changes.
        int at = raw.lastIndexOf(':') + 2;
        String altered = raw.substring(0, at) + (raw.charAt(at) == 'A' ? 'B' : 'A') + raw.substring(at + 1);
        stored().edit().putString("token", altered).commit();
        // The altered value fails to decrypt and get rejects with the recover message instead of
        // returning anything.
        assertEquals("Secure account storage could not be read. Recover your account to sign in again.",
            get("token").getErrorMessage());
        // The key name is authenticated: a value copied under another key does not decrypt.
        stored().edit().putString("recovery", raw).commit();
        assertTrue(get("recovery").getErrorMessage().startsWith("Secure account storage could not be read."));
    }

    @Test
    public void removingTheTokenClearsTheNotificationBinding() {
        set("token", "secret-token");
        host.notificationsAllowed(true);
        // configure succeeds only because a token is stored. Removing that token must remove
        // tokenHash and leave status disabled.
        JSObject status = host.resolved("MoonNotifications", "configure",
            new JSObject().put("playerId", PLAYER).put("reminderHour", 9));
        assertEquals(true, status.opt("enabled"));
        host.resolved("MoonStorage", "remove", new JSObject().put("key", "token"));
        assertFalse(MoonNotificationsPlugin.prefs(host.app).contains("tokenHash"));
        assertEquals(false, host.resolved("MoonNotifications", "status", new JSObject()).opt("enabled"));
    }
}
