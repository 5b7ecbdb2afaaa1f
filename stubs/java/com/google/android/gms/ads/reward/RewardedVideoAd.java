// Stand-in for the Google Mobile Ads SDK's (legacy) RewardedVideoAd: a load succeeds at once, and a
// show plays nothing but reports opened, started, the reward (10 "coins"), completed and closed, in
// that order, on the main thread. The listener is read when the callbacks run.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void loadAd(String adUnitId, AdRequest adRequest) {
        loaded = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Drops the loaded ad and the listener, and with it the activity that set it. */
    public void destroy(Context context) {
        loaded = false;
        listener = null;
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
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
