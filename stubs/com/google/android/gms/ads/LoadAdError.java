// Stand-in for Google Mobile Ads (ad service, see README): an error that stopped an ad from loading.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
