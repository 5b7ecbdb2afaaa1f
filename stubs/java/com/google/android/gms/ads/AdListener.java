// Stand-in for the Google Mobile Ads SDK's AdListener: callbacks of a banner or interstitial ad,
// each empty unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
