// Stand-in for the Google Mobile Ads SDK's (legacy) InterstitialAd: a load succeeds at once, and a
// show reports the ad as opened and closed, both on the main thread. The listener is read when the
// callback runs, so one set after show() still gets it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }
}
