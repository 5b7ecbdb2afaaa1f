/*
 * Application subclass that owns one AdView shared by every screen. loadBanner creates the view
 * once, attaches a listener, and requests an ad; non-personalized requests carry the npa extra.
 * showBanner moves that single view into the calling screen's container, and removeBanner detaches
 * it only from the container that holds it. saveTime stamps the current time, in ISO form, into
 * the "WALL" preferences at request time and again when an ad arrives.
 */
package com.quasavia.uhdwallpaper.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.joda.time.DateTime;

/**
 * The application. It keeps one banner ad for the whole app, which each screen moves into its own
 * adViewContainer. In the "WALL" preferences it records when a load was last started
 * (ADRELOADEDDATENTIME) and when a banner last arrived (SAVEDDATENTIME); the screens read both to
 * decide when to load again.
 */
public class AdLoader extends Application {
    /**
     * Null until the first loadBanner call, so showBanner and removeBanner do nothing before then.
     */
    private AdView banner;
    /**
     * Becomes true on the first successful load and is never reset here.
     */
    private boolean bannerLoaded = false;
    /**
     * Like the screens' own interstitial requests, banners are non-personalized until consent
     * for personalized ads is given.
     */
    private boolean personalizedAds = false;

    public void enablePersonalizedAds() {
        personalizedAds = true;
    }

    public void enableNonPersonalizedAds() {
        personalizedAds = false;
    }

    public boolean isBannerLoaded() {
        return bannerLoaded;
    }

    /**
     * The listener is attached only when the view is created; every call sends a fresh request.
     * The ADRELOADEDDATENTIME stamp is written before loadAd, so it marks the attempt even if the
     * load fails.
     */
    public void loadBanner(RelativeLayout container) {
        if (banner == null) {
            banner = new AdView(this);
            banner.setAdSize(AdSize.BANNER);
            banner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bannerLoaded = true;
                    saveTime("SAVEDDATENTIME");
                }
            });
        }
        AdRequest.Builder request = new AdRequest.Builder();
        if (!personalizedAds) {
            Bundle extras = new Bundle();
            // Setting "npa" to "1" in the AdMob network extras marks the request as
            // non-personalized.
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        saveTime("ADRELOADEDDATENTIME");
        banner.loadAd(request.build());
    }

    /**
     * Moves the banner into container; showing it where it already is changes nothing.
     */
    public void showBanner(RelativeLayout container) {
        if (banner == null || banner.getParent() == container) {
            return;
        }
        // A view can have only one parent, so the banner must leave its old container first;
        // otherwise addView would throw an IllegalStateException.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(banner, params);
    }

    public void removeBanner(RelativeLayout container) {
        // The parent check stops a screen being torn down from pulling the banner out of another
        // screen that has already taken it.
        if (banner != null && banner.getParent() == container) {
            container.removeView(banner);
        }
    }

    private void saveTime(String key) {
        SharedPreferences.Editor editor = getSharedPreferences("WALL", Context.MODE_PRIVATE).edit();
        // Joda's DateTime.toString gives ISO 8601 with the zone offset; apply writes
        // asynchronously.
        editor.putString(key, DateTime.now().toString());
        editor.apply();
    }
}
