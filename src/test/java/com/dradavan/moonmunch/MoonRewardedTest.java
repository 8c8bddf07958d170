/*
 * Checks MoonRewarded through the bridge with the RewardedAd class on the test classpath, whose
 * static loadErrorCode decides whether a load fails. A show with the build's unit or the test unit
 * earns a reward and saves a receipt, which getReceipt reports until acknowledge. The receipt is
 * tied to the attempt, the player and the stored token. The tests also check configuration,
 * refused requests, the mapping of load errors, and a show that stays busy until cancelled.
 */
package com.dradavan.moonmunch;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;

public class MoonRewardedTest extends HostedTest {
    /**
     * Shows with UNIT are reported in "verified" mode, and those with TEST_UNIT in "test" mode.
     */
    private static final String UNIT = BuildConfig.ADMOB_REWARDED_UNIT_ID;
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";
    /**
     * Sixty-four hex characters, accepted as an attempt; "ABC" is refused.
     */
    private static final String ATTEMPT = "0123456789abcdef".repeat(4);
    private static final String PLAYER = MoonStorageTest.PLAYER;

    @Before
    public void adsFill() {
        // A static field, reset before each test so that loads succeed unless a test sets an error
        // code.
        RewardedAd.loadErrorCode = null;
    }

    private static JSObject ad(String attempt, String playerId, String unit) {
        return new JSObject().put("attempt", attempt).put("playerId", playerId).put("adUnit", unit);
    }

    private PluginCall show(String unit) {
        return host.call("MoonRewarded", "show", ad(ATTEMPT, PLAYER, unit));
    }

    private Object receiptEarned() {
        return host.resolved("MoonRewarded", "getReceipt", ad(ATTEMPT, PLAYER, null)).opt("earned");
    }

    @Test
    public void configurationNamesBothUnits() {
        JSObject value = host.resolved("MoonRewarded", "configuration", new JSObject());
        assertEquals(true, value.opt("configured"));
        assertEquals("verified", value.opt("mode"));
        assertEquals(UNIT, value.opt("adUnit"));
        assertEquals(TEST_UNIT, value.opt("testAdUnit"));
    }

    @Test
    public void showEarnsAndSavesAReceiptUntilAcknowledged() {
        host.storeToken("token-a");
        JSObject test = show(TEST_UNIT).getResolved();
        assertEquals(true, test.opt("earned"));
        assertEquals("test", test.opt("mode"));
        // The receipt reads earned true until acknowledge, then false.
        assertEquals(true, receiptEarned());
        host.resolved("MoonRewarded", "acknowledge", ad(ATTEMPT, PLAYER, null));
        assertEquals(false, receiptEarned());

        JSObject verified = show(UNIT).getResolved();
        assertEquals(true, verified.opt("earned"));
        assertEquals("verified", verified.opt("mode"));
        // Another player id, or the same player under token-b, sees no receipt.
        assertEquals(false, host.resolved("MoonRewarded", "getReceipt", ad(ATTEMPT, PLAYER.replace('0', '1'), null)).opt("earned"));
        host.storeToken("token-b");
        assertEquals(false, receiptEarned());
    }

    @Test
    public void badRequestsMissingTokenAndLoadErrorsAreRejected() {
        // With valid input but no stored token, show fails with AD_STORAGE. With a token, a short
        // attempt, a non-UUID player or an unknown unit fails with AD_CONFIGURATION.
        assertEquals("AD_STORAGE", show(TEST_UNIT).getErrorCode());
        host.storeToken("token-a");
        assertEquals("AD_CONFIGURATION", host.call("MoonRewarded", "show", ad("ABC", PLAYER, UNIT)).getErrorCode());
        assertEquals("AD_CONFIGURATION", host.call("MoonRewarded", "show", ad(ATTEMPT, "player", UNIT)).getErrorCode());
        assertEquals("AD_CONFIGURATION", show("ca-app-pub-1/2").getErrorCode());
        // Load error 3 maps to AD_NO_FILL, 2 to AD_NETWORK and 0 to AD_LOAD, and none of them
        // leaves a receipt.
        RewardedAd.loadErrorCode = 3;
        assertEquals("AD_NO_FILL", show(TEST_UNIT).getErrorCode());
        RewardedAd.loadErrorCode = 2;
        assertEquals("AD_NETWORK", show(TEST_UNIT).getErrorCode());
        RewardedAd.loadErrorCode = 0;
        assertEquals("AD_LOAD", show(UNIT).getErrorCode());
        assertEquals(false, receiptEarned());
    }

    @Test
    public void anOpeningShowIsBusyUntilCancelled() {
        host.storeToken("token-a");
        // open leaves the first show pending, so a second show and privacyOptions both fail with
        // AD_BUSY. cancel resolves the pending show with earned false and no receipt, after which
        // privacyOptions is available.
        PluginCall opening = host.open("MoonRewarded", "show", ad(ATTEMPT, PLAYER, UNIT));
        assertEquals("AD_BUSY", host.open("MoonRewarded", "show", ad(ATTEMPT, PLAYER, UNIT)).getErrorCode());
        assertEquals("AD_BUSY", host.open("MoonRewarded", "privacyOptions", new JSObject()).getErrorCode());
        host.resolved("MoonRewarded", "cancel", new JSObject());
        assertEquals(false, opening.getResolved().opt("earned"));
        assertEquals(false, receiptEarned());
        assertEquals(true, host.resolved("MoonRewarded", "privacyOptions", new JSObject()).opt("available"));
    }
}
