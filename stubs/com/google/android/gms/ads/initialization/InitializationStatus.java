// Stand-in for Google Mobile Ads (ad service, see README): the SDK's start state.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
