/*
 * Runs one rewarded ad at a time for the web layer and keeps an encrypted receipt of an earned
 * reward, so the game can claim it later even if the call itself fails. show checks the attempt,
 * player and ad unit and returns early when a matching receipt already exists. Otherwise it
 * records the call as pending and goes through consent (skipped for the test unit), SDK start-up,
 * load and show. Each failure, the timeout, dismissal, cancel and destroy end in finish, which
 * settles the pending call once. The fields pending and generation are shared by every callback,
 * which compare against them to ignore events from a request that has already ended.
 */
package com.dradavan.moonmunch;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

@CapacitorPlugin(name = "MoonRewarded")
public class MoonRewardedPlugin extends Plugin {
    /**
     * show accepts only this unit or TEST_UNIT, and the unit chosen sets activeMode to "verified"
     * or "test".
     */
    private static final String REWARDED_UNIT = BuildConfig.ADMOB_REWARDED_UNIT_ID;
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/5224354917";
    private static final String RECEIPT = "rewardedReceipt";
    /**
     * Posts the timeout and the SDK start-up result on the main looper, the same thread the show
     * and cancel bodies run on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * initialized stays true after the first SDK start-up. showing is true from ad.show until
     * finish and stops cancel. earned is set by the reward callback. foreground follows pause and
     * resume.
     */
    private boolean initialized, showing, earned, foreground = true;
    /**
     * Incremented at each show start and each finish; load captures it so that callbacks from an
     * earlier request are dropped.
     */
    private int generation;
    /**
     * The one show call in flight, or null when idle; callbacks compare it by identity with the
     * call they were created for.
     */
    private PluginCall pending;
    /**
     * attempt, playerId and tokenHash are fixed at show time and written into the receipt.
     * activeUnit and activeMode come from the last validated show.
     */
    private String attempt, playerId, tokenHash, activeUnit, activeMode;
    private Runnable timeout;
    private ConsentInformation consent;

    /**
     * Hashes the stored account token with SHA-256 and returns 64 lowercase hex characters. It
     * throws when no token is stored, and show reports that as AD_STORAGE. The 0xff mask turns a
     * signed byte such as -1 into 255, which prints as "ff".
     */
    private String currentHash() throws Exception {
        String token = MoonStoragePlugin.readStored(getContext(), "token");
        if (token == null) throw new IllegalStateException();
        byte[] bytes = MessageDigest.getInstance("SHA-256")
            .digest(token.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Holds the shared lock so the read, the staleness check and the removal cannot interleave
     * with another write. It throws on storage or decryption errors, or when no token is stored.
     */
    private JSONObject receipt() throws Exception {
        synchronized (MoonStoragePlugin.LOCK) {
            String raw = MoonStoragePlugin.readStored(getContext(), RECEIPT);
            if (raw == null) return null;
            JSONObject value = new JSONObject(raw);
            // A receipt is dropped once the account token changes or after two hours.
            if (!value.optString("tokenHash").equals(currentHash()) || System.currentTimeMillis() - value.optLong("earnedAt") > 7200000L) {
                MoonStoragePlugin.removeStored(getContext(), RECEIPT);
                return null;
            }
            return value;
        }
    }

    /**
     * Both the attempt and playerId must match; a null receipt never matches, and missing call
     * parameters compare as "".
     */
    private boolean matches(JSONObject value, PluginCall call) {
        return value != null && value.optString("attempt").equals(call.getString("attempt", "")) &&
            value.optString("playerId").equals(call.getString("playerId", ""));
    }

    /**
     * Mode falls back to "verified" when no show has set activeMode yet.
     */
    private JSObject result(boolean success, String attemptId) {
        JSObject value = new JSObject();
        value.put("earned", success);
        value.put("attempt", attemptId);
        value.put("mode", activeMode == null ? "verified" : activeMode);
        return value;
    }

    @PluginMethod
    public void configuration(PluginCall call) {
        JSObject value = new JSObject();
        value.put("configured", true);
        value.put("mode", "verified");
        value.put("adUnit", REWARDED_UNIT);
        value.put("testAdUnit", TEST_UNIT);
        call.resolve(value);
    }

    /**
     * earned is true only for a receipt that matches this call. Any live receipt, matching or not,
     * overrides the mode with its own, and "test" is used when that field is absent.
     */
    @PluginMethod
    public void getReceipt(PluginCall call) {
        try {
            JSONObject value = receipt();
            JSObject result = result(matches(value, call), call.getString("attempt", ""));
            if (value != null) result.put("mode", value.optString("mode", "test"));
            call.resolve(result);
        } catch (Exception failure) {
            call.reject("Your earned ad could not be checked. Please retry.", "AD_STORAGE");
        }
    }

    /**
     * Removes the receipt only when it matches, and resolves either way. Nesting the same lock is
     * allowed because Java monitors are reentrant.
     */
    @PluginMethod
    public void acknowledge(PluginCall call) {
        try {
            synchronized (MoonStoragePlugin.LOCK) {
                if (matches(receipt(), call)) MoonStoragePlugin.removeStored(getContext(), RECEIPT);
            }
            call.resolve();
        } catch (Exception failure) {
            call.reject("Your saved ad receipt could not be cleared. Please retry.", "AD_STORAGE");
        }
    }

    @PluginMethod
    public void show(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (pending != null) {
                call.reject("An ad is already opening.", "AD_BUSY");
                return;
            }
            if (!foreground) {
                call.reject("Return to the game and try again.", "AD_ACTIVITY");
                return;
            }
            String id = call.getString("attempt", "");
            String player = call.getString("playerId", "");
            String unit = call.getString("adUnit", "");
            // attempt must be 64 lowercase hex characters, playerId 36 characters of hex digits
            // and dashes, and the unit one of the two constants. Otherwise the call is rejected
            // before any state changes.
            if (!id.matches("[a-f0-9]{64}") || !player.matches("[a-f0-9-]{36}") ||
                !(unit.equals(REWARDED_UNIT) || unit.equals(TEST_UNIT))) {
                call.reject("This ad is not configured for this game build.", "AD_CONFIGURATION");
                return;
            }
            // activeMode is set before the receipt check, so an early resolve reports the mode of
            // this request's unit.
            activeUnit = unit;
            activeMode = unit.equals(TEST_UNIT) ? "test" : "verified";
            try {
                // A matching receipt resolves as earned at once, with no ad loaded and pending
                // left null.
                if (matches(receipt(), call)) {
                    call.resolve(result(true, id));
                    return;
                }
                // This snapshot is compared again when the ad loads and when the receipt is saved.
                tokenHash = currentHash();
            } catch (Exception failure) {
                call.reject("Save your game account before opening an ad.", "AD_STORAGE");
                return;
            }
            // Claims the slot and resets the per-attempt flags; bumping generation invalidates
            // callbacks from any earlier load.
            pending = call;
            attempt = id;
            playerId = player;
            earned = false;
            showing = false;
            generation++;
            // The timeout captures this call, so if it runs after a later show has started, finish
            // ignores it.
            timeout = () -> finish(call, "Ad loading timed out. Please try again.", "AD_TIMEOUT");
            if (activeMode.equals("test")) {
                initialize(call);
                return;
            }
            // Each consent callback returns if this call is no longer pending, for example after
            // cancel. A form error is not checked; only canRequestAds decides.
            consent = UserMessagingPlatform.getConsentInformation(getContext());
            consent.requestConsentInfoUpdate(getActivity(), new ConsentRequestParameters.Builder().build(), () -> {
                if (pending != call) return;
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(getActivity(), formError -> {
                    if (pending != call) return;
                    if (consent.canRequestAds()) initialize(call);
                    else finish(call, "Ads are unavailable with these privacy settings.", "AD_CONSENT");
                });
            }, consentError -> {
                if (pending != call) return;
                if (consent.canRequestAds()) initialize(call);
                else finish(call, "Could not load ad privacy settings. Please try again.", "AD_CONSENT");
            });
        });
    }

    /**
     * Restarts a 30-second timeout that covers SDK start-up and loading; onAdLoaded removes it
     * once the ad is ready.
     */
    private void initialize(PluginCall call) {
        if (pending != call) return;
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, 30000L);
        if (initialized) {
            load(call);
            return;
        }
        // The content-rating limit is applied before the SDK starts.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setMaxAdContentRating("G").build());
        try {
            // initialized is set even if this call is gone, so later shows skip start-up and go
            // straight to load.
            MobileAds.initialize(getContext(), status -> main.post(() -> {
                initialized = true;
                if (pending == call) load(call);
            }));
        } catch (Exception failure) {
            finish(call, "The ad service could not start. Please try again.", "AD_INITIALIZE");
        }
    }

    private void load(PluginCall call) {
        if (pending != call) return;
        // Captured generation; a finish or a newer show makes this load's callbacks no-ops.
        int request = generation;
        RewardedAd.load(getContext(), activeUnit, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override public void onAdFailedToLoad(LoadAdError error) {
                if (pending != call || request != generation) return;
                String message = error.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR
                    ? "Could not connect to the ad service. Check your connection."
                    : error.getCode() == AdRequest.ERROR_CODE_NO_FILL
                    ? "No ad is available right now. Please try again shortly."
                    : "The ad could not load. Please try again.";
                // NO_FILL maps to AD_NO_FILL, NETWORK_ERROR to AD_NETWORK, and every other code to
                // AD_LOAD.
                finish(call, message, error.getCode() == AdRequest.ERROR_CODE_NO_FILL ? "AD_NO_FILL" :
                    error.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR ? "AD_NETWORK" : "AD_LOAD");
            }

            @Override public void onAdLoaded(RewardedAd ad) {
                if (pending != call || request != generation) return;
                try {
                    // If the stored account changed while loading, the ad is not shown, so a
                    // reward cannot be credited to another account.
                    if (!tokenHash.equals(currentHash())) {
                        finish(call, "Your account changed. Open the saved run again.", "AD_ACCOUNT_CHANGED");
                        return;
                    }
                } catch (Exception failure) {
                    finish(call, "Your account could not be checked. Please retry.", "AD_STORAGE");
                    return;
                }
                if (!foreground || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    finish(call, "Return to the game and try again.", "AD_ACTIVITY");
                    return;
                }
                // The timeout is removed before showing so a long ad is not cut off.
                main.removeCallbacks(timeout);
                // Passes the attempt id as custom data for server-side reward verification.
                ad.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
                    .setCustomData(attempt).build());
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdDismissedFullScreenContent() {
                        // On dismissal, finish resolves with whether a reward was earned.
                        finish(call, null, null);
                    }
                    @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                        finish(call, "The ad could not open. Please try again.", "AD_SHOW");
                    }
                });
                // From here, cancel no longer ends the request.
                showing = true;
                try {
                    // The reward callback saves the receipt at once. A failure is ignored here
                    // because finish saves again when earned is set and rejects with AD_STORAGE if
                    // that also fails.
                    ad.show(getActivity(), item -> {
                        if (pending != call || request != generation) return;
                        earned = true;
                        try { saveEarned(); } catch (Exception failure) {}
                    });
                } catch (Exception failure) {
                    finish(call, "The ad could not open. Please try again.", "AD_SHOW");
                }
            }
        });
    }

    /**
     * Refuses to save if the account token changed since show, and overwrites any earlier receipt.
     */
    private void saveEarned() throws Exception {
        synchronized (MoonStoragePlugin.LOCK) {
            if (!tokenHash.equals(currentHash())) throw new IllegalStateException();
            JSONObject value = new JSONObject();
            value.put("attempt", attempt);
            value.put("playerId", playerId);
            value.put("tokenHash", tokenHash);
            value.put("earnedAt", System.currentTimeMillis());
            value.put("mode", activeMode);
            MoonStoragePlugin.writeStored(getContext(), RECEIPT, value.toString());
        }
    }

    /**
     * Single exit for a request; the pending check makes repeat calls no-ops, such as the timeout
     * after a load failure. An earned reward is saved and wins over any passed error: a reward
     * followed by AD_SHOW still resolves earned true.
     */
    private void finish(PluginCall call, String message, String code) {
        if (pending != call) return;
        if (timeout != null) main.removeCallbacks(timeout);
        if (earned) {
            try { saveEarned(); message = null; }
            catch (Exception failure) {
                message = "Your ad finished, but its receipt could not be saved. Please retry.";
                code = "AD_STORAGE";
            }
        }
        // Read before the reset below clears earned.
        boolean success = earned;
        pending = null;
        showing = false;
        earned = false;
        // Bumping generation here drops any callbacks still outstanding for this request.
        generation++;
        if (message == null) call.resolve(result(success, attempt));
        else call.reject(message, code);
    }

    /**
     * Ends a pending request only before its ad is on screen, which resolves it with earned false.
     * The cancel call itself always resolves.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (pending != null && !showing) finish(pending, null, null);
            call.resolve();
        });
    }

    /**
     * Refused while a request is pending. It resolves available false when privacy options are not
     * required, or true after the form closes.
     */
    @PluginMethod
    public void privacyOptions(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (pending != null) {
                call.reject("Close the ad before changing privacy settings.", "AD_BUSY");
                return;
            }
            consent = UserMessagingPlatform.getConsentInformation(getContext());
            if (consent.getPrivacyOptionsRequirementStatus() !=
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                JSObject value = new JSObject();
                value.put("available", false);
                call.resolve(value);
                return;
            }
            UserMessagingPlatform.showPrivacyOptionsForm(getActivity(), error -> {
                if (error != null) {
                    call.reject("Could not open ad privacy settings.", "AD_CONSENT");
                    return;
                }
                JSObject value = new JSObject();
                value.put("available", true);
                call.resolve(value);
            });
        });
    }

    /**
     * foreground is checked by show and again in onAdLoaded before showing.
     */
    @Override protected void handleOnPause() { foreground = false; super.handleOnPause(); }
    @Override protected void handleOnResume() { foreground = true; super.handleOnResume(); }

    /**
     * Rejects any pending request and clears every queued main-handler task, including the timeout
     * and the start-up post.
     */
    @Override protected void handleOnDestroy() {
        if (pending != null) finish(pending, "The game was closed. Reopen the saved run to continue.", "AD_ACTIVITY");
        main.removeCallbacksAndMessages(null);
        super.handleOnDestroy();
    }
}
