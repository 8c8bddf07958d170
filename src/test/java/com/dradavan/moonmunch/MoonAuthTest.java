/*
 * Drives MoonAuth.signInGoogle through the bridge with the sign-in provider that Host registers.
 * With a Google account on the device, it returns an ID token whose claims carry the requested
 * client id, nonce and account email, and signOut clears the provider's signed-in account. The
 * other tests cover refusals: a client id or nonce of the wrong form, a second call while one is
 * open, and no account. They also check that cancel settles an open call and frees the way for a
 * new one.
 */
package com.dradavan.moonmunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import com.dradavan.moonmunch.standin.GoogleSignInProvider;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class MoonAuthTest extends HostedTest {
    private static final String CLIENT = "1234-abcd.apps.googleusercontent.com";
    private static final String NONCE = "n0nce_n0nce-n0nce_n0nce-n0nce_n0nce-n0nce_n";

    /**
     * One account of type com.google in the shadow AccountManager; a test that skips this gets
     * GOOGLE_NO_ACCOUNT.
     */
    private void addGoogleAccount() {
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("player@example.com", "com.google"));
    }

    private static JSObject signIn(String clientId, String nonce) {
        return new JSObject().put("clientId", clientId).put("nonce", nonce);
    }

    @Test
    public void signInReturnsAnIdTokenForTheClientAndNonce() throws Exception {
        addGoogleAccount();
        String idToken = host.resolved("MoonAuth", "signInGoogle", signIn(CLIENT, NONCE)).getString("idToken");
        // The token's middle dot-separated segment is its payload; URL_SAFE Base64 decodes it to
        // the JSON claims.
        JSONObject claims = new JSONObject(new String(
            Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(CLIENT, claims.getString("aud"));
        assertEquals(NONCE, claims.getString("nonce"));
        assertEquals("player@example.com", claims.getString("email"));

        host.resolved("MoonAuth", "signOut", new JSObject());
        // Idles once more so that anything left on the main looper after signOut has run before
        // the provider is checked.
        Host.idle();
        assertNull(GoogleSignInProvider.signedInAccount());
    }

    @Test
    public void badRequestsBusyCallsAndMissingAccountsAreRejected() {
        // A client id of another form, and a nonce one character shorter than NONCE, are each
        // refused as SIGN_IN_CONFIGURATION.
        assertEquals("SIGN_IN_CONFIGURATION",
            host.call("MoonAuth", "signInGoogle", signIn("1234.example.com", NONCE)).getErrorCode());
        assertEquals("SIGN_IN_CONFIGURATION",
            host.call("MoonAuth", "signInGoogle", signIn(CLIENT, NONCE.substring(1))).getErrorCode());
        // open does not run the looper, so the first call stays open and the second is refused as
        // busy. Idling then settles the first, which fails because no account was added.
        PluginCall first = host.open("MoonAuth", "signInGoogle", signIn(CLIENT, NONCE));
        assertEquals("SIGN_IN_BUSY", host.open("MoonAuth", "signInGoogle", signIn(CLIENT, NONCE)).getErrorCode());
        Host.idle();
        assertEquals("GOOGLE_NO_ACCOUNT", first.getErrorCode());
    }

    @Test
    public void cancelSettlesAnOpenSignInAndResolvesWhenIdle() {
        addGoogleAccount();
        PluginCall signIn = host.open("MoonAuth", "signInGoogle", signIn(CLIENT, NONCE));
        // cancel resolves the open sign-in with cancelled true; the second cancel, with nothing
        // open, still resolves.
        host.resolved("MoonAuth", "cancel", new JSObject());
        assertEquals(true, signIn.getResolved().opt("cancelled"));
        host.resolved("MoonAuth", "cancel", new JSObject());
        // After a cancel a new sign-in may start.
        assertEquals(true, host.resolved("MoonAuth", "signInGoogle", signIn(CLIENT, NONCE)).has("idToken"));
    }
}
