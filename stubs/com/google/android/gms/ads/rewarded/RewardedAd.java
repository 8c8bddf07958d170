// Stand-in for Google Mobile Ads (ad service, see README): a rewarded ad. Loads fill unless a test has set a load error code;
// show grants one reward and then dismisses. Every callback comes on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** The stand-in's one knob: when set, every load fails with this code. */
    public static volatile Integer loadErrorCode;

    private FullScreenContentCallback callback;

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        Integer error = loadErrorCode;
        if (error != null) post(() -> callback.onAdFailedToLoad(new LoadAdError(error)));
        else post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        post(() -> {
            listener.onUserEarnedReward(new RewardItem() {});
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
