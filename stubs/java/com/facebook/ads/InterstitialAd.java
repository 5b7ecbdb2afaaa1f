// Stand-in for the Facebook Audience Network SDK's (5.x) InterstitialAd: a load succeeds at once,
// and a show reports the ad as displayed and dismissed, both on the main thread. The listener is
// read when the callback runs, so one set after show() still gets it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        loaded = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                if (adListener != null) {
                    adListener.onInterstitialDisplayed(InterstitialAd.this);
                    adListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
