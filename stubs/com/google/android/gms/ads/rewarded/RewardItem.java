// Stand-in for Google Mobile Ads (ad service, see README): the reward granted.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
