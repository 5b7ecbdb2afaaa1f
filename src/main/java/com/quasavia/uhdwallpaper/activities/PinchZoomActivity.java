/*
 * Shows one image, downloaded from the "PATH" URL extra, in a zoomable PhotoView, with a progress
 * dialog during the download. When the user leaves by Back or the toolbar Up button, it may first
 * show a full-screen ad from one of three preloaded interstitials, tried in a fixed order, and
 * finishes once that ad is closed. Whether an ad is due depends on two values in the "WALL"
 * preferences: a stored interstitial count checked against R.array.adtoshow, and an ad-free end
 * time. initViews must run before loadImage, because it creates the preferences, the dialog and
 * the ads that later steps use.
 */
package com.quasavia.uhdwallpaper.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import uk.co.senab.photoview.PhotoView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.quasavia.uhdwallpaper.ImageDownloader;
import com.quasavia.uhdwallpaper.R;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;

public class PinchZoomActivity extends AppCompatActivity {
    PhotoView photoView;
    Intent intent;
    Bundle extras;
    Toolbar toolbar;
    Dialog loadingDialog;
    ProgressBar progressBar;
    SharedPreferences prefs;
    /**
     * When non-null, loadImage shows this bitmap instead of downloading the image again.
     */
    Bitmap cachedBitmap = null;
    InterstitialAd admobInterstitialPrimary, admobInterstitialSecondary;
    com.facebook.ads.InterstitialAd facebookInterstitial;
    String adCounter = "";
    /**
     * Set only by updateAdCounter and never cleared here; all three ad branches on exit require
     * it.
     */
    boolean adToShow = false;


    private void loadAds() {

        // An UNKNOWN consent status is treated like NON_PERSONALIZED. Any other status loads no
        // AdMob ad, but the Facebook ad below is still loaded.
        ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        if ((consentStatus == ConsentStatus.NON_PERSONALIZED) || (consentStatus == ConsentStatus.UNKNOWN)) {
            // Each interstitial gets its own request built from a fresh extras bundle.
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, createNonPersonalizedExtras())
                    .build();
            admobInterstitialPrimary.loadAd(adRequest);

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, createNonPersonalizedExtras())
                    .build();
            admobInterstitialSecondary.loadAd(adRequest);
        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            AdRequest adRequest = new AdRequest
                    .Builder()
                    .build();
            admobInterstitialPrimary.loadAd(adRequest);

            adRequest = new AdRequest
                    .Builder()
                    .build();
            admobInterstitialSecondary.loadAd(adRequest);
        }

        // Skips a reload when setupInterstitialAds has already produced a loaded Facebook ad.
        if (!facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.loadAd();
        }
    }

    public void initViews() {
        photoView = findViewById(R.id.image_view);
        intent = getIntent();
        extras = intent.getExtras();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // prefs must be assigned before setupInterstitialAds, because its updateAdCounter call
        // reads prefs straight away.
        prefs = getSharedPreferences("WALL", MODE_PRIVATE);
        // Created once here; showLoadingDialog only fills and shows it, so it must exist before
        // loadImage runs.
        loadingDialog = new Dialog(this);
        setupInterstitialAds();

    }

    public void loadImage() {
        if (cachedBitmap == null) {
            // Runs before the download starts so that progressBar is already assigned when
            // onProgress first fires.
            showLoadingDialog();
            String imageUrl = extras.getString("PATH");
            new ImageDownloader(new ImageDownloader.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                }

                @Override
                public void onDownloaded(Bitmap bitmap) {
                    loadingDialog.dismiss();
                    photoView.setImageBitmap(bitmap);
                }

                @Override
                public void onError(ImageDownloader.DownloadError error) {
                    loadingDialog.dismiss();
                    try {
                        // Shows the error value converted to text; an exception from the toast is
                        // only printed, so the activity stays open with an empty view.
                        Toast.makeText(PinchZoomActivity.this, "" + error, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).download(imageUrl, true);

        } else {
            try {
                // If showing the cached bitmap throws, the cache is cleared and loadImage runs
                // again, which then takes the download path.
                photoView.setImageBitmap(cachedBitmap);
            } catch (Exception e) {
                cachedBitmap = null;
                loadImage();
            }
        }
    }

    // True while the stored ad-free end time still lies in the future.
    public boolean isAdFreeActive() {

        // parseDateTime throws IllegalArgumentException if the stored value is not in the ISO
        // dateTime format.
        org.joda.time.format.DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

        DateTime today = DateTime.now();
        // The default is a time long past, so with no stored end time the duration is negative and
        // ad-free is off.
        Duration duration = new Duration(today, formatter.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30")));
        // getStandardMinutes truncates, so only a whole minute or more left counts as active; for
        // example, 59 seconds left gives 0 and returns false.
        return duration.getStandardMinutes() > 0;

    }

    public void showLoadingDialog() {
        loadingDialog.setContentView(R.layout.loading_dialog_view);
        loadingDialog.setTitle("Downloading!");
        // The progress bar lives in the dialog layout, so it can only be looked up after
        // setContentView.
        progressBar = loadingDialog.findViewById(R.id.image_download_progress_bar);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Tries primary, then secondary, then Facebook when an ad is due, skipping all while ad-free
        // is active. A shown ad finishes the activity when closed, and otherwise it finishes at once.
        if (admobInterstitialPrimary.isLoaded() && adToShow && !isAdFreeActive()) {
            // Replaces any earlier listener on the primary ad with one that just finishes the
            // activity.
            admobInterstitialPrimary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                    finish();

                }
            });
            admobInterstitialPrimary.show();

        } else if (admobInterstitialSecondary.isLoaded() && adToShow && !isAdFreeActive()) {
            admobInterstitialSecondary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                    finish();

                }
            });
            admobInterstitialSecondary.show();

        } else if (facebookInterstitial.isAdLoaded() && adToShow && !isAdFreeActive()) {
            // No listener is set here; the dismiss callback from setupInterstitialAds finishes the
            // activity.
            facebookInterstitial.show();
        } else {

            finish();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinch_zoom);

        initViews();
        loadImage();
    }

    @Override
    protected void onDestroy() {
        // facebookInterstitial is only created in setupInterstitialAds, so it is checked for null
        // first.
        if (facebookInterstitial != null)
            facebookInterstitial.destroy();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Same ad order, schedule and ad-free check as onBackPressed.
                if (admobInterstitialPrimary.isLoaded() && adToShow && !isAdFreeActive()) {
                    admobInterstitialPrimary.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {

                            finish();

                        }
                    });
                    admobInterstitialPrimary.show();

                } else if (admobInterstitialSecondary.isLoaded() && adToShow && !isAdFreeActive()) {
                    admobInterstitialSecondary.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {

                            finish();

                        }
                    });
                    admobInterstitialSecondary.show();

                } else if (facebookInterstitial.isAdLoaded() && adToShow && !isAdFreeActive()) {
                    facebookInterstitial.show();
                } else {

                    finish();

                }

                break;
        }

        // Runs after the ad or finish call above, and is also reached for every other menu item.
        return super.onOptionsItemSelected(item);
    }

    public void setupInterstitialAds() {
        // Runs first so adToShow is set before any exit path checks it.
        updateAdCounter();
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                // This dismiss callback is the only place where the Facebook branch on exit leads
                // to finish().
                finish();

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        if (!facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.loadAd();
        }
        admobInterstitialPrimary = new InterstitialAd(this);
        admobInterstitialPrimary.setAdUnitId("YOUR_PRIMARY_INTERSTITIAL_AD_UNIT_ID");
        // The secondary ad is built with the application context, and the primary one with the
        // activity.
        admobInterstitialSecondary = new InterstitialAd(getApplicationContext());
        admobInterstitialSecondary.setAdUnitId("YOUR_SECONDARY_INTERSTITIAL_AD_UNIT_ID");

        admobInterstitialPrimary.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

                finish();

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // If the primary ad fails to load, this initializes MobileAds and gives the
                // secondary ad a listener whose close callback finishes the activity.
                MobileAds.initialize(getApplicationContext(),
                        "YOUR_ADMOB_APP_ID");
                admobInterstitialSecondary.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        finish();

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                    }
                });
            }
        });

        // Runs after the listeners are attached, so load failures of the primary ad reach
        // onAdFailedToLoad.
        loadAds();

    }

    public Bundle createNonPersonalizedExtras() {
        Bundle extras = new Bundle();
        // The AdMob "npa" extra set to "1" asks for non-personalized ads; a new bundle is returned
        // on each call.
        extras.putString("npa", "1");
        return extras;
    }

    // Marks adToShow when the next interstitial count is listed in R.array.adtoshow.
    public void updateAdCounter() {
        // The stored count defaults to 0 and is kept as a string.
        adCounter = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));

        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            // The entries are compared as exact strings with the count plus one; for example, a
            // stored 2 looks for "3", so a list with "3" sets adToShow, while "03" would not
            // match.
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(adCounter) + 1))) {
                adToShow = true;
                break;
            }
        }

    }
}
