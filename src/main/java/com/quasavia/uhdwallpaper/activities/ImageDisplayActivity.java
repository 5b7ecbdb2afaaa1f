/*
 * Displays a swipeable pager of wallpaper items from the launching Intent and lets the user
 * favorite, save, share, set-as or zoom the current one, gating those actions with interstitial
 * and banner ads. Each download-type button goes through downloadImage, which either uses Full HD
 * or asks for UHD, fetches the bitmap with ImageDownloader (falling back to two mirror hosts), may
 * show an interstitial, then writes the image to the public Pictures folder and a cache copy that
 * handleAction turns into share or set-as intents. Fields such as currentPosition, quality,
 * imageFile, imageUrl, adDue and dialogDismissed carry state between these asynchronous callbacks.
 */
package com.quasavia.uhdwallpaper.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.quasavia.uhdwallpaper.ImageDownloader;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.adapters.WallpaperPagerAdapter;
import com.quasavia.uhdwallpaper.application.AdLoader;
import com.quasavia.uhdwallpaper.hacky.HackyViewPager;
import com.quasavia.uhdwallpaper.models.WallpaperItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * All fields are set on the main thread by onCreate's setup calls; prefs, requestQueue, the
 * dialogs and the ad objects must exist before any click handler or lifecycle callback touches
 * them, which is why onCreate runs its setup methods in a fixed order.
 */
public class ImageDisplayActivity extends AppCompatActivity {

    //Volley request tag
    private static String requestTag = "ImageDisplayActivity";

    //Initialized Views
    Toolbar toolbar;
    /**
     * Both dialogs are created once in initViews and reused: selectionDialog offers UHD or Full
     * HD, loadingDialog shows download progress, and closing loadingDialog is what tells
     * onDownloaded to drop a finished result.
     */
    Dialog loadingDialog, selectionDialog;
    /**
     * Bound from the loading dialog's layout in setupLoadingDialog; it stays null until the first
     * download, and the retry path uses that to decide whether the dialog still needs building.
     */
    ProgressBar downloadProgressBar;
    /**
     * Rows inside selectionDialog; their click listeners are rebound by downloadImage and by
     * showQualityChoice, so whichever of those ran last decides what a tap does.
     */
    LinearLayout uhdOption, fhdOption;
    /**
     * Labels in the selection dialog that fetchImageSizes fills with file sizes and the dialog's
     * dismiss listener resets to plain text.
     */
    TextView uhdSizeText, fhdSizeText;
    Intent intent;
    /**
     * The launching Intent's extras; openPinchZoom adds a PATH entry to this same Bundle before
     * forwarding it.
     */
    Bundle extras;
    /**
     * The private "WALL" preferences holding favorites, the interstitial counter and the ad
     * timestamps; assigned in initViews, so any method reading it must run after that.
     */
    SharedPreferences prefs;

    //Download Logics
    ImageDownloader downloader;

    //InterstitialAds
    InterstitialAd admobInterstitialPrimary, admobInterstitialSecondary;
    /**
     * Third interstitial source, tried only when neither AdMob interstitial qualifies; destroyed
     * in onDestroy.
     */
    com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * Each counter or size call builds a fresh request, so these fields only point at the most
     * recent one; all share requestTag so cancelRequests can drop them together.
     */
    StringRequest viewCountRequest, favCountRequest, downloadCountRequest, fullHdSizeRequest, uhdSizeRequest;
    RequestQueue requestQueue;
    /**
     * The Application object cast to AdLoader; it owns the banner, so this activity only asks it
     * to load, show or remove the banner inside adContainer.
     */
    AdLoader adLoader;
    /**
     * Main-thread handler driving the banner polling loop in scheduleAdCheck; replaced each time
     * that method runs and cleared on pause and destroy.
     */
    Handler handler;
    Runnable adCheckRunnable;

    //File Paths
    File imageFile, tempFile;

    //VIEWPAGER SETUP
    WallpaperPagerAdapter adapter;
    /**
     * Pager over the images list; apart from setupViewPager's initial assignment, its page-change
     * listener is what keeps currentPosition in step with the screen.
     */
    HackyViewPager viewPager;

    //Intent & Download Variables
    Integer startPosition;
    /**
     * imageId selects the start page by name; imageUrl is the address handed to the downloader or
     * to the zoom screen and is rewritten on every attempt and retry.
     */
    String imageId, imageUrl;

    //FLOATING ACTION BUTTON SETUP
    FloatingActionMenu socialMenu;
    FloatingActionButton downloadButton, shareButton, setAsButton, setWallpaperButton, pinchZoomButton;

    //Favorites
    ImageView favoriteIcon;

    //ARRAY LIST
    ArrayList<WallpaperItem> images = new ArrayList<>();
    /**
     * Names of favorited images loaded from the FAVORITES string set; kept as a list, so each save
     * rebuilds a set from it before storing.
     */
    ArrayList<String> favorites = new ArrayList<>();

    TextView uhdText;

    //Additional Variables for Download Logic
    boolean dialogDismissed = false;
    /**
     * Index of the page on screen, set by the pager listener; the download callbacks read it when
     * they run rather than capturing it at click time.
     */
    Integer currentPosition = 0;
    /**
     * Last percentage reported by the downloader, copied to the progress bar on the main thread.
     */
    int downloadProgress = 0;
    /**
     * Either "fhd" or "uhd"; set by the branch or dialog row chosen in downloadImage, then used to
     * name the saved file (<name>_fhd.jpg or <name>_uhd.jpg) and to pick the mirror folder on
     * retry.
     */
    String quality = "fhd";
    boolean pageSelectedFlag = false;
    String interstitialCountText = "";
    /**
     * True when the current interstitial slot should show an ad; computed by checkAdDue and
     * incrementAdCounter from the stored counter and the adtoshow array.
     */
    boolean adDue = false;
    /**
     * True between onResume and onPause (and set early in onCreate); the banner polling only shows
     * the banner while it holds.
     */
    private boolean resumed = false;
    /**
     * Number of one-second banner checks made in the current round; runs from 1 to 16 before
     * scheduleAdCheck forces a reload and starts over.
     */
    int adCheckCount = 1;
    /**
     * Seconds since SAVEDDATENTIME and since ADRELOADEDDATENTIME, refreshed by computeAdTimes; a
     * banner load is requested only when the first exceeds 120 and the second exceeds 30.
     */
    int secondsSinceSaved = 0;
    int secondsSinceAdReload = 0;
    /**
     * Mirror attempts used for the current download: 0 while on the primary host, then 1 and 2;
     * reset to 0 on success or after giving up.
     */
    int retryCount = 0;

    //AdMob
    RelativeLayout adContainer;

    //*****************CUSTOM METHODS************************/

    //Getting Current Date Time
    private String currentDateTimeString() {
        // Joda's default toString is ISO-8601 with offset, the same form
        // ISODateTimeFormat.dateTime parses back in computeAdTimes.
        return DateTime.now().toString();
    }

    /**
     * Requests a fresh ad for both AdMob interstitials and the Facebook one; called at init and
     * after each interstitial closes, so the next ad slot has something ready to show.
     */
    private void loadInterstitials() {
        ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        AdRequest request;
        // Unknown consent is treated like a refusal, so personalized requests are only made after
        // an explicit PERSONALIZED status.
        if (consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus == ConsentStatus.UNKNOWN) {
            // Each interstitial gets its own freshly built request, both carrying the
            // non-personalized extra in this branch.
            request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, createNpaExtras())
                    .build();

            admobInterstitialPrimary.loadAd(request);

            request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, createNpaExtras())
                    .build();

            admobInterstitialSecondary.loadAd(request);

        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            request = new AdRequest.Builder()
                    .build();

            admobInterstitialPrimary.loadAd(request);

            request = new AdRequest.Builder()
                    .build();

            admobInterstitialSecondary.loadAd(request);

        }

        // The Facebook ad is only reloaded when it has nothing loaded; the AdMob ones are reloaded
        // on every call.
        if (!facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.loadAd();
        }
    }

    //Interstitial Ad
    public void showInterstitialThenExit() {
        // Bumps the counter before deciding, so this exit counts as an ad slot; then tries the
        // primary AdMob, secondary AdMob and Facebook interstitials in that order and closes the
        // screen once the shown ad is dismissed, or at once if none is loaded, due and outside the
        // ad-free window.
        incrementAdCounter();
        if (admobInterstitialPrimary.isLoaded() && adDue && !isAdFreeActive()) {
            admobInterstitialPrimary.show();
            // The close listener is attached on every show, replacing any earlier listener from a
            // download or zoom flow, so leaving the screen is what runs when this ad closes.
            admobInterstitialPrimary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // When this activity is the only one in its task, simply finishing would leave
                    // nothing behind it, so MainActivity is started with CLEAR_TOP and an EXIT
                    // extra before finishing.
                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        } else if (admobInterstitialSecondary.isLoaded() && adDue && !isAdFreeActive()) {
            admobInterstitialSecondary.show();
            admobInterstitialSecondary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        } else if (facebookInterstitial.isAdLoaded() && adDue && !isAdFreeActive()) {
            facebookInterstitial.show();
            facebookInterstitial.setAdListener(new AbstractAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    super.onInterstitialDismissed(ad);
                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        } else {
            // No ad due, none loaded, or ad-free time active: leave immediately with the same
            // task-root handling.
            if (isTaskRoot()) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * checkAdDue runs first so adDue already reflects the stored counter; the three ad objects
     * must be created before loadInterstitials, which calls load on each of them.
     */
    public void initAds() {

        checkAdDue();

        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        admobInterstitialPrimary = new InterstitialAd(this);
        admobInterstitialPrimary.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID_1");
        // The secondary interstitial is built with the application context, while the primary uses
        // the activity.
        admobInterstitialSecondary = new InterstitialAd(getApplicationContext());
        admobInterstitialSecondary.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID_2");
        loadInterstitials();
    }

    /**
     * The npa=1 network extra asks AdMob to serve non-personalized ads.
     */
    public Bundle createNpaExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Predicts whether the next counted slot is an ad slot: with a stored counter of 4, it looks
     * for "5" in the adtoshow array. It only ever sets adDue to true; a false value is left as it
     * was.
     */
    public void checkAdDue() {
        // Reads 0 when the key has never been written.
        interstitialCountText = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            // Entries are compared as strings against the decimal counter, so they must be plain
            // numbers without padding or spaces.
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(interstitialCountText) + 1))) {
                adDue = true;
                break;
            }
        }
    }

    /**
     * Advances the persistent interstitial counter and recomputes adDue for the new value. Example
     * with adtoshow containing "3": a stored 2 becomes 3, the loop finds "3" and sets adDue true;
     * the next call stores 4 and sets it false.
     */
    public void incrementAdCounter() {
        SharedPreferences.Editor editor = prefs.edit();
        int count = prefs.getInt("INTERSTITIALAD", 0) + 1;
        editor.putInt("INTERSTITIALAD", count);
        editor.apply();
        // apply updates the in-memory preferences at once, so this read sees the value just put.
        interstitialCountText = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
        // Wraps the counter: once it reaches 100 the stored value resets to 0, but
        // interstitialCountText keeps "100" for the match below, so an entry of "100" can still
        // mark that slot as an ad.
        if (Integer.valueOf(interstitialCountText) >= 100) {
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }

        // Ends with adDue true only if some entry equals the counter; with an empty array the loop
        // never runs and adDue keeps its previous value.
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(interstitialCountText)) {
                adDue = true;
                break;
            } else {
                adDue = false;
            }
        }
    }

    /**
     * The null and isShowing checks let this run from onPause, onDestroy and error paths whether
     * or not a dialog was ever shown.
     */
    public void dismissDialogs() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
        }

        if (selectionDialog != null) {
            if (selectionDialog.isShowing())
                selectionDialog.dismiss();
        }
    }

    //To cancel all requests
    public void cancelRequests() {
        // Cancels every pending Volley request tagged requestTag, so none of their listeners fire
        // after the activity is gone.
        if (requestQueue != null)
            requestQueue.cancelAll(requestTag);
    }

    //Save Image to SDCARD
    public void saveBitmap(final Bitmap bitmap, final Boolean showToast) {
        // Writes a downloaded bitmap to imageFile, which downloadImage has already pointed at
        // <name>_<quality>.jpg inside Pictures/4K Wallpapers; the directory built here only makes
        // sure that folder exists.
        File wallpaperDirectory;
        // Falls back to the data directory when no external storage directory is returned.
        if (Environment.getExternalStorageDirectory() != null) {
            wallpaperDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator);
        } else {
            wallpaperDirectory = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator);
        }
        // mkdir creates only the last path segment, so the Pictures parent must already exist for
        // this to succeed.
        if (!wallpaperDirectory.exists())
            wallpaperDirectory.mkdir();

        // Saved as JPEG; the final false argument is passed through to ImageDownloader unchanged.
        ImageDownloader.writeToFile(imageFile, bitmap, new ImageDownloader.SaveListener() {
            @Override
            public void onSaved() {
                try {
                    // The listener may be called off the main thread, so the toast is posted to
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (showToast)
                                Toast.makeText(ImageDisplayActivity.this, "Image saved as: " + imageFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Scanning Media Files
                try {
                    // Broadcasting a media scan for the new file lets gallery apps list it without
                    // waiting for a full rescan.
                    Uri contentUri = Uri.fromFile(imageFile);
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    sendBroadcast(mediaScanIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final ImageDownloader.DownloadError error) {
                //Storage Permission not granted
                if (!isReadStorageGranted()) {
                    // Any save error first re-asks for write permission when isReadStorageGranted
                    // is false, before the error code picks a message.
                    ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }

                // Going by the messages shown, code 2 means the file is already there (both
                // dialogs are closed too) and code 3 means write permission is denied; any other
                // code shows nothing.
                if (error.getCode() == 2) {
                    try {
                        dismissDialogs();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (showToast)
                                    Toast.makeText(ImageDisplayActivity.this, "File Already Exist!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (error.getCode() == 3) {
                    try {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (showToast)
                                    Toast.makeText(ImageDisplayActivity.this, "Grant the permission in Settings.\n\nPermission to Write to Storage Memory is Denied!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, Bitmap.CompressFormat.JPEG, false);

        // The download counter is posted right after writeToFile returns, whatever the listener
        // reports.
        downloadCount(currentPosition);
    }

    //To Increment Favorite Counts
    public void incrementFavoriteCount(final Integer position) {
        // Fire-and-forget POST with the image name as imagename; response and error are both
        // ignored, and caching is off so every favorite reaches the server.
        favCountRequest = new StringRequest(Request.Method.POST, "http://images.example/script/increament/increment_favcount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // getParams runs when Volley sends the request, reading images at that time with
                // the position captured at the call.
                params.put("imagename", images.get(position).getName());
                return params;
            }
        };

        favCountRequest.setShouldCache(false);
        favCountRequest.setTag(requestTag);
        requestQueue.add(favCountRequest);
    }

    //CHECK ACTION VARIABLE
    public void handleAction(final String action) {
        // Performs the action that follows a finished download; the share and set-as cases expect
        // cache/images/<name>.jpg to have been written already by downloadImage's callbacks.
        switch (action) {
            case "SAVETOSDCARD":
                // Counted before the copy, so a copy that fails or finds an existing file is still
                // reported as a download.
                downloadCount(currentPosition);
                /* Save To SDCARD */
                File wallpaperDirectory;
                if (Environment.getExternalStorageDirectory() != null) {
                    wallpaperDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator);
                } else {
                    wallpaperDirectory = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator);
                }

                if (!wallpaperDirectory.exists())
                    wallpaperDirectory.mkdir();

                // Any quality other than "uhd" falls back to the _fhd.jpg name.
                if (quality.equals("uhd"))
                    imageFile = new File(wallpaperDirectory + File.separator + images.get(currentPosition).getName() + "_uhd.jpg");
                else if (quality.equals("fhd"))
                    imageFile = new File(wallpaperDirectory + File.separator + images.get(currentPosition).getName() + "_fhd.jpg");
                else
                    imageFile = new File(wallpaperDirectory + File.separator + images.get(currentPosition).getName() + "_fhd.jpg");

                // An existing target is left untouched and reported, so repeated saves never
                // overwrite a file.
                if (imageFile.exists()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageDisplayActivity.this, "Image already Exists!", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    try {
                        File cachePath = new File(getCacheDir(), "images");
                        File image = new File(cachePath, images.get(currentPosition).getName() + ".jpg");
                        // Copies the cached JPEG byte for byte with FileChannel.transferFrom
                        // instead of decoding and re-encoding; a missing cache file throws here
                        // and lands in the catch that reports failure.
                        FileChannel src = new FileInputStream(image).getChannel();
                        FileChannel dst = new FileOutputStream(imageFile).getChannel();
                        if (dst != null && src != null) {
                            dst.transferFrom(src, 0, src.size());
                        }

                        if (src != null) {
                            src.close();
                        }

                        if (dst != null) {
                            dst.close();
                        }

                        //Scanning Media Files
                        try {
                            Uri contentUri = Uri.fromFile(imageFile);
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                            sendBroadcast(mediaScanIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image saved as: " + imageFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failure path: asks for write permission when isReadStorageGranted is
                        // false, then tells the user to try again.
                        if (!isReadStorageGranted()) {
                            ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image Failed to Save! Try Again!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                /* Save To SDCARD End */
                break;
            // SETHOMEWALLPAPER and SENDBITMAP are accepted but do nothing here.
            case "SETHOMEWALLPAPER":
                break;
            case "SETAS":
                // Runs off the main thread: builds a content URI for the cached copy through the
                // <package>.fileprovider authority, so the receiving app reads it via the granted
                // URI permission, then opens a "Set as" chooser with request code 200.
                Thread setAsThread = new Thread() {
                    public void run() {
                        File imagePath = new File(getCacheDir(), "images");
                        File newFile = new File(imagePath, images.get(currentPosition).getName() + ".jpg");
                        // The authority string must match the provider declared for this app, or
                        // no URI can be built for the cached file.
                        Uri contentUri = FileProvider.getUriForFile(ImageDisplayActivity.this, getPackageName() + ".fileprovider", newFile);

                        //Intent to Set Wallpaper
                        if (contentUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(Intent.createChooser(intent, "Set as:"), 200);
                        }
                    }
                };
                setAsThread.start();
                break;
            case "SHAREIMAGE":
                // Same URI construction as set-as, but sent with ACTION_SEND so the chooser lists
                // apps that accept an image stream together with the promotional text.
                Thread shareThread = new Thread() {
                    public void run() {
                        File imagePath = new File(getCacheDir(), "images");
                        File newFile = new File(imagePath, images.get(currentPosition).getName() + ".jpg");
                        Uri contentUri = FileProvider.getUriForFile(ImageDisplayActivity.this, getPackageName() + ".fileprovider", newFile);

                        //Intent to Share Image
                        if (contentUri != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //To allow Read Permission
                            // The MIME type comes from the content resolver, i.e. whatever the
                            // FileProvider reports for the .jpg file.
                            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            String shareBody = "Most Beautiful and Unique collection of 4K Wallpapers. Give your Mobile Device a New Elegant Look. Available on Play Store: https://share.example/app";
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                        }
                    }
                };
                shareThread.start();
                break;
            case "SENDBITMAP":
                break;
        }
    }

    //Increment Download Count
    public void downloadCount(final Integer position) {
        // Same fire-and-forget pattern as the favorite counter, posting to the download-count
        // script; called from saveBitmap and from the SAVETOSDCARD action.
        downloadCountRequest = new StringRequest(Request.Method.POST, "http://images.example/script/increament/increment_downloadcount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("imagename", images.get(position).getName());
                return params;
            }
        };

        downloadCountRequest.setShouldCache(false);
        downloadCountRequest.setTag(requestTag);
        requestQueue.add(downloadCountRequest);
    }

    //Checks that a file name resolves to a file inside the given folder
    private boolean isInsideFolder(File folder, String fileName) {
        // Resolves both paths canonically so "..", "." and symlinks are collapsed before
        // comparing. Example: a name of "../x" under cache/images resolves to cache/x, which does
        // not start with "cache/images/", so it returns false. Any IOException also yields false.
        try {
            // The trailing separator stops a sibling folder such as images2 from passing the
            // prefix test.
            String base = folder.getCanonicalPath() + File.separator;
            return new File(folder, fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Entry point for save, share, set-as and set-wallpaper. It builds a fresh ImageDownloader
     * whose callbacks handle progress, success and mirror retries, then either works with Full HD
     * directly or shows the quality dialog, whose rows start the work. If the target file already
     * exists in Pictures, that file is reused instead of downloading.
     */
    public void downloadImage(final String action) {
        // The image name is later used as a file name in the cache folder, so a name that would
        // resolve outside cache/images stops the whole flow with an error toast.
        if (!isInsideFolder(new File(getCacheDir(), "images"), images.get(currentPosition).getName() + ".jpg")) {
            Toast.makeText(ImageDisplayActivity.this, "Error Downloading Image! Report to Developer!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Starts at the primary Full HD URL; the UHD row or the retry path overwrite it before
        // downloading.
        imageUrl = "http://images.example/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
        downloader = new ImageDownloader(new ImageDownloader.DownloadListener() {
            @Override
            public void onProgress(final int progress) {
                // Stored in a field and posted to the main looper because the progress bar may
                // only be touched on the UI thread.
                downloadProgress = progress;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgressBar.setProgress(downloadProgress);
                    }
                });
            }

            @Override
            public void onDownloaded(final Bitmap bitmap) {
                // Success resets the mirror counter and the URL so the next download starts from
                // the primary host.
                retryCount = 0;
                imageUrl = "http://images.example/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                // dialogDismissed is set by the loading dialog's dismiss listener, including back
                // presses and onPause, so a download the user abandoned is dropped here without
                // saving, counting or showing an ad.
                if (!dialogDismissed) {
                    // Each finished download counts as an ad slot; the bitmap is saved only after
                    // the shown ad closes, or straight away when no ad is due, loaded, or allowed
                    // by the ad-free window.
                    incrementAdCounter();
                    if (admobInterstitialPrimary.isLoaded() && adDue && !isAdFreeActive()) {
                        admobInterstitialPrimary.show();
                        admobInterstitialPrimary.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // The closed ad is used up, so new ones are requested before
                                // continuing.
                                loadInterstitials();
                                try {
                                    // For SAVETOSDCARD the bitmap goes only to Pictures with a
                                    // toast; for the other actions it is also saved there quietly
                                    // and re-encoded at quality 100 into cache/images/<name>.jpg,
                                    // which handleAction then shares or sets.
                                    loadingDialog.dismiss();
                                    if (action.equals("SAVETOSDCARD"))
                                        saveBitmap(bitmap, true);
                                    else {
                                        saveBitmap(bitmap, false);
                                        File cachePath = new File(getCacheDir(), "images");
                                        cachePath.mkdirs();
                                        FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        stream.close();
                                        handleAction(action);
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else if (admobInterstitialSecondary.isLoaded() && adDue && !isAdFreeActive()) {
                        admobInterstitialSecondary.show();
                        admobInterstitialSecondary.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInterstitials();
                                try {
                                    loadingDialog.dismiss();
                                    if (action.equals("SAVETOSDCARD"))
                                        saveBitmap(bitmap, true);
                                    else {
                                        saveBitmap(bitmap, false);
                                        File cachePath = new File(getCacheDir(), "images");
                                        cachePath.mkdirs();
                                        FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        stream.close();
                                        handleAction(action);
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (facebookInterstitial.isAdLoaded() && adDue && !isAdFreeActive()) {
                        facebookInterstitial.show();
                        facebookInterstitial.setAdListener(new AbstractAdListener() {
                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                super.onInterstitialDismissed(ad);
                                loadInterstitials();
                                try {
                                    loadingDialog.dismiss();
                                    if (action.equals("SAVETOSDCARD"))
                                        saveBitmap(bitmap, true);
                                    else {
                                        saveBitmap(bitmap, false);
                                        File cachePath = new File(getCacheDir(), "images");
                                        cachePath.mkdirs();
                                        FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        stream.close();
                                        handleAction(action);
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Same save sequence as in the ad listeners, run immediately because no
                        // interstitial qualifies.
                        try {
                            loadingDialog.dismiss();
                            if (action.equals("SAVETOSDCARD"))
                                saveBitmap(bitmap, true);
                            else {
                                saveBitmap(bitmap, false);
                                File cachePath = new File(getCacheDir(), "images");
                                cachePath.mkdirs();
                                FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                stream.close();
                                handleAction(action);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(final ImageDownloader.DownloadError error) {

                // Three attempts in all: the primary host, then mirror 1 at retryCount 1, then
                // mirror 2 at retryCount 2; a failure with retryCount already at 2 gives up,
                // resets the counter and URL, closes the loading dialog and shows an error.
                if (retryCount >= 2) {

                    retryCount = 0;
                    imageUrl = "http://images.example/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                    loadingDialog.dismiss();
                    // Code -1 gets a message suggesting the Full HD image; every other code gets
                    // the generic error.
                    if (error.getCode() == -1) {
                        try {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ImageDisplayActivity.this, "Error! Try Full-HD Image!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ImageDisplayActivity.this, "Error Downloading Image! Report to Developer!", Toast.LENGTH_SHORT).show();

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A final failure also re-asks for write permission when isReadStorageGranted
                    // is false.
                    if (!isReadStorageGranted()) {
                        ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                } else {
                    //Retry from the backup servers
                    retryCount++;
                    // The mirror folder follows quality: "fhd" or null selects Full_HD, anything
                    // else the UHD folder. Example: a UHD download that fails on the primary host
                    // tries mirror 1 then mirror 2, both under UHD.
                    if (quality != null) {
                        if (quality.equals("fhd")) {
                            switch (retryCount) {
                                case 1:
                                    imageUrl = "http://mirror.example/data/uhdwallpapers/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                                    break;
                                case 2:
                                    imageUrl = "http://www.mirror.example/data/uhdwallpapers/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                                    break;
                            }
                        } else {
                            switch (retryCount) {
                                case 1:
                                    imageUrl = "http://mirror.example/data/uhdwallpapers/images/UHD/" + images.get(currentPosition).getName() + ".jpg";
                                    break;
                                case 2:
                                    imageUrl = "http://www.mirror.example/data/uhdwallpapers/images/UHD/" + images.get(currentPosition).getName() + ".jpg";
                                    break;
                            }
                        }
                    } else {
                        switch (retryCount) {
                            case 1:
                                imageUrl = "http://mirror.example/data/uhdwallpapers/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                                break;
                            case 2:
                                imageUrl = "http://www.mirror.example/data/uhdwallpapers/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                                break;
                        }
                    }
                    // Closes the quality dialog if it is still open before retrying.
                    if (selectionDialog != null) {
                        selectionDialog.dismiss();
                    }
                    // setupLoadingDialog is only rerun if it has never built the progress bar;
                    // otherwise the loading dialog already on screen stays up through the retry.
                    if (downloadProgressBar == null)
                        setupLoadingDialog();
                    // Reuses the same downloader and listener, so success or another onError
                    // follows for the new URL.
                    downloader.download(imageUrl, true);
                }
            }
        });
        // UHD is offered only when the item says "yes" and the device runs Lollipop or later;
        // otherwise Full HD is used without asking.
        if (!images.get(currentPosition).getUhdAvailable().equals("yes") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            quality = "fhd";

            //Check if Image Exists in SDCard
            if (Environment.getExternalStorageDirectory() != null)
                imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "_" + quality + ".jpg");
            else
                imageFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "_" + quality + ".jpg");
            // No local copy yet: show the loading dialog and start the download.
            if (!imageFile.exists()) {
                imageUrl = "http://images.example/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                setupLoadingDialog();
                downloader.download(imageUrl, true);
            } else {
                // A local copy exists: saving just reports it, while the other actions decode that
                // file, re-encode it into the cache folder and continue with handleAction.
                if (action.equals("SAVETOSDCARD"))
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                        }
                    });
                else {
                    // The existing file still counts as an ad slot before the cache copy is made.
                    incrementAdCounter();
                    if (admobInterstitialPrimary.isLoaded() && adDue) {
                        admobInterstitialPrimary.show();
                        admobInterstitialPrimary.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInterstitials();
                                try {
                                    File cachePath = new File(getCacheDir(), "images");
                                    cachePath.mkdirs();
                                    FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                    // decodeFile returns null for an unreadable file; the
                                    // resulting NullPointerException is caught below and the
                                    // action is skipped.
                                    BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.close();
                                    handleAction(action);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (facebookInterstitial.isAdLoaded() && adDue) {
                        facebookInterstitial.show();
                        facebookInterstitial.setAdListener(new AbstractAdListener() {
                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                super.onInterstitialDismissed(ad);
                                loadInterstitials();
                                try {
                                    File cachePath = new File(getCacheDir(), "images");
                                    cachePath.mkdirs();
                                    FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                    BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.close();
                                    handleAction(action);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        try {
                            File cachePath = new File(getCacheDir(), "images");
                            cachePath.mkdirs();
                            FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                            BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            stream.close();
                            handleAction(action);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // Binds the UHD row for this action. The listener captures action, so the row
            // remembers which button opened the dialog until another call rebinds it.
            uhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Set before building imageFile, so the saved name ends in _uhd.jpg and any
                    // retry uses the UHD mirror folder.
                    quality = "uhd";
                    if (Environment.getExternalStorageDirectory() != null)
                        imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "_" + quality + ".jpg");
                    else
                        imageFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "_" + quality + ".jpg");
                    if (!imageFile.exists()) {
                        // The selection dialog is closed before the loading dialog appears.
                        selectionDialog.dismiss();
                        imageUrl = "http://images.example/images/UHD/" + images.get(currentPosition).getName() + ".jpg";
                        setupLoadingDialog();
                        downloader.download(imageUrl, true);
                    } else {
                        // Existing-file handling matches the Full-HD-only branch above, after
                        // closing both dialogs.
                        dismissDialogs();
                        if (action.equals("SAVETOSDCARD"))
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        else {
                            incrementAdCounter();
                            if (admobInterstitialPrimary.isLoaded() && adDue) {
                                admobInterstitialPrimary.show();
                                admobInterstitialPrimary.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        loadInterstitials();
                                        try {
                                            File cachePath = new File(getCacheDir(), "images");
                                            cachePath.mkdirs();
                                            FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                            BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            stream.close();
                                            handleAction(action);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else if (facebookInterstitial.isAdLoaded() && adDue) {
                                facebookInterstitial.show();
                                facebookInterstitial.setAdListener(new AbstractAdListener() {
                                    @Override
                                    public void onInterstitialDismissed(Ad ad) {
                                        super.onInterstitialDismissed(ad);
                                        loadInterstitials();
                                        try {
                                            File cachePath = new File(getCacheDir(), "images");
                                            cachePath.mkdirs();
                                            FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                            BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            stream.close();
                                            handleAction(action);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                try {
                                    File cachePath = new File(getCacheDir(), "images");
                                    cachePath.mkdirs();
                                    FileOutputStream stream = new FileOutputStream(cachePath + "/" + images.get(currentPosition).getName() + ".jpg");
                                    BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.close();
                                    handleAction(action);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });

            // Full HD row: same flow as the UHD row, with quality "fhd" and the Full_HD URL.
            fhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quality = "fhd";

                    if (Environment.getExternalStorageDirectory() != null)
                        imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "_" + quality + ".jpg");
                    else
                        imageFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "_" + quality + ".jpg");
                    if (!imageFile.exists()) {
                        selectionDialog.dismiss();
                        imageUrl = "http://images.example/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                        setupLoadingDialog();
                        downloader.download(imageUrl, true);
                    } else {
                        dismissDialogs();
                        if (action.equals("SAVETOSDCARD"))
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        else {
                            incrementAdCounter();
                            if (admobInterstitialPrimary.isLoaded() && adDue) {
                                admobInterstitialPrimary.show();
                                admobInterstitialPrimary.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        super.onAdClosed();
                                        loadInterstitials();
                                        try {
                                            File cacheFile = new File(getCacheDir(), "images");
                                            cacheFile.mkdirs();
                                            FileOutputStream stream = new FileOutputStream(cacheFile + "/" + images.get(currentPosition).getName() + ".jpg");
                                            BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            stream.close();
                                            handleAction(action);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else if (facebookInterstitial.isAdLoaded() && adDue) {
                                facebookInterstitial.show();
                                facebookInterstitial.setAdListener(new AbstractAdListener() {
                                    @Override
                                    public void onInterstitialDismissed(Ad ad) {
                                        super.onInterstitialDismissed(ad);
                                        loadInterstitials();
                                        try {
                                            File cacheFile = new File(getCacheDir(), "images");
                                            cacheFile.mkdirs();
                                            FileOutputStream stream = new FileOutputStream(cacheFile + "/" + images.get(currentPosition).getName() + ".jpg");
                                            BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            stream.close();
                                            handleAction(action);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                try {
                                    File cacheFile = new File(getCacheDir(), "images");
                                    cacheFile.mkdirs();
                                    FileOutputStream stream = new FileOutputStream(cacheFile + "/" + images.get(currentPosition).getName() + ".jpg");
                                    BitmapFactory.decodeFile(imageFile.getAbsolutePath()).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    stream.close();
                                    handleAction(action);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });

            // Shown via the main looper; create() runs first on Lollipop and later, inside a try
            // so a throw there does not stop show().
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            selectionDialog.create();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    selectionDialog.show();
                }
            });
            // The size requests run while the dialog is visible and fill its labels when they
            // answer.
            fetchImageSizes();
        }
    }

    //To Increment View Count
    public void incrementViewCount(final int position) {
        // Posts the view counter for the given page; called for the start page and on every page
        // selection, so swiping back and forth counts each visit.
        viewCountRequest = new StringRequest(Request.Method.POST, "http://images.example/script/increament/increment_viewcount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return new HashMap<>();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("imagename", images.get(position).getName());
                return params;
            }
        };
        viewCountRequest.setShouldCache(false);
        viewCountRequest.setTag(requestTag);
        requestQueue.add(viewCountRequest);
    }

    //Check for Favorites
    public void updateFavoriteIcon(Integer position) {
        // Shows the solid heart when the page's name is in favorites, the outline otherwise.
        if (favorites.contains(String.valueOf(images.get(position).getName()))) {
            favoriteIcon.setImageResource(R.drawable.ic_menu_favorite_solid);
        } else
            favoriteIcon.setImageResource(R.drawable.ic_menu_favorite);
    }

    /**
     * List.remove(Object) drops only the first matching name; the remaining list is written back
     * as the FAVORITES set.
     */
    public void removeFavorite(Integer position) {
        favorites.remove(String.valueOf(images.get(position).getName()));
        favoriteIcon.setImageResource(R.drawable.ic_menu_favorite);

        // A new set is stored each time rather than changing the instance the preferences handed
        // out.
        Set<String> set = new HashSet<String>();
        set.clear();
        set.addAll(favorites);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FAVORITES", set);
        editor.apply();
    }

    /**
     * Counts the favorite on the server first, then records the name locally and persists it; the
     * icon's click handler only calls this when the name is not already present.
     */
    public void addFavorite(Integer position) {
        incrementFavoriteCount(position);
        favorites.add(String.valueOf(images.get(position).getName()));
        favoriteIcon.setImageResource(R.drawable.ic_menu_favorite_solid);

        //Making the array Unique
        Set<String> set = new HashSet<String>();
        set.clear();
        set.addAll(favorites);

        //Saving to SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FAVORITES", set);
        editor.apply();
    }

    //****************SETUP METHODS*****************/

    public void initBanner() {
        // computeAdTimes runs first so the two elapsed-second fields are current. A banner load is
        // requested only if none is loaded, more than 120 s have passed since SAVEDDATENTIME and
        // more than 30 s since ADRELOADEDDATENTIME; the polling loop then waits for it.
        computeAdTimes();
        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adLoader = (AdLoader) getApplication();
        if (!adLoader.isBannerLoaded()) {
            if (secondsSinceSaved > 120 && secondsSinceAdReload > 30) {
                adLoader.loadBanner(adContainer);
            }
        }
        scheduleAdCheck();
    }

    /**
     * Polls the shared banner state: if loaded, shows it while resumed and stops polling; if not,
     * checks again each second, then forces a reload and checks again after 3 s. Example: from
     * adCheckCount 1, checks at counts 1 to 15 repost after 1 s, the check at 16 calls loadBanner
     * and resets to 1.
     */
    public void scheduleAdCheck() {
        // Clears the old handler's queue first so repeated calls from onCreate and onResume never
        // leave two loops running.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // new Handler() binds to the calling thread's looper, which is the main thread for the
        // lifecycle callers.
        handler = new Handler();
        adCheckRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (adLoader.isBannerLoaded()) {
                        //Add the ad layout
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed)
                                    adLoader.showBanner(adContainer);
                                // Removing all callbacks stops the loop once the banner has been
                                // shown.
                                handler.removeCallbacksAndMessages(null);
                            }
                        });

                        // After showing, a reload is still requested when the timestamps allow it,
                        // so an old banner gets replaced.
                        computeAdTimes();
                        if (secondsSinceSaved > 120 && secondsSinceAdReload > 30) {
                            adLoader.loadBanner(adContainer);
                        }

                    } else {
                        if (adCheckCount < 16) {
                            adCheckCount++;
                            handler.postDelayed(adCheckRunnable, 1000);
                        } else {
                            //Start the ad reloading and check again
                            adLoader.loadBanner(adContainer);
                            adCheckCount = 1;
                            handler.postDelayed(adCheckRunnable, 3000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The first check runs synchronously in the caller; later ones come from the handler.
        adCheckRunnable.run();
    }

    /**
     * Parses the two stored timestamps, whose default is a fixed time far in the past so a fresh
     * install counts as long elapsed, and converts each gap to now into whole seconds.
     */
    public void computeAdTimes() {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        DateTime savedTime = null, adReloadedTime = null, nowTime = null;
        try {
            savedTime = formatter.parseDateTime(prefs.getString("SAVEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
            adReloadedTime = formatter.parseDateTime(prefs.getString("ADRELOADEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The current time is formatted and parsed back, so all three values pass through the
            // same ISO formatter.
            nowTime = formatter.parseDateTime(currentDateTimeString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A parse failure leaves the matching field at its previous value; only a failed Duration
        // resets it to 0.
        if (nowTime != null && savedTime != null) {
            try {
                secondsSinceSaved = (int) new Duration(savedTime, nowTime).getStandardSeconds();
            } catch (Exception e) {
                secondsSinceSaved = 0;
            }
        }

        if (nowTime != null && adReloadedTime != null) {
            try {
                secondsSinceAdReload = (int) new Duration(adReloadedTime, nowTime).getStandardSeconds();
            } catch (Exception e) {
                secondsSinceAdReload = 0;
            }
        }
    }

    /**
     * True while TOBEENDEDDATENTIME lies at least one whole minute ahead. Example: an end time 90
     * s away gives 1 minute, so ads are suppressed; 30 s away gives 0 and a past time gives a
     * negative value, both false.
     */
    public boolean isAdFreeActive() {
        DateTime now = DateTime.now();
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        // The default is a past time, so with nothing stored ad-free mode is off; unlike
        // computeAdTimes, a malformed stored value is not caught here.
        DateTime tobeEnded = formatter.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        Duration duration = new Duration(now, tobeEnded);
        if (duration.getStandardMinutes() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Back with the loading dialog up cancels the wait instead of leaving: the downloader
     * reference is dropped and the dialog dismissed, whose listener sets dialogDismissed so
     * onDownloaded ignores a late result. Otherwise it closes the floating menu if open, or leaves
     * through the interstitial flow.
     */
    @Override
    public void onBackPressed() {
        if (!loadingDialog.isShowing()) {
            if (socialMenu.isOpened()) {
                socialMenu.close(true);
            } else
                showInterstitialThenExit();
        } else {
            if (downloader != null) {
                downloader = null;
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Setup order matters: the request queue must exist before setupViewPager posts a view count,
     * initViews loads prefs and dialogs that initBanner and initAds read, and initBanner sets
     * adContainer for updateAdLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        resumed = true;
        requestQueue = Volley.newRequestQueue(this);
        initViews();
        initBanner();
        setupViewPager();
        setupOptionClicks();
        initAds();
        checkStoragePermission();
        updateAdLayout();
    }

    /**
     * Tears down dialogs, pending requests, the queue, the Facebook ad, the banner and the polling
     * handler; handler is non-null here because onCreate always runs scheduleAdCheck.
     */
    @Override
    protected void onDestroy() {
        resumed = false;
        dismissDialogs();
        cancelRequests();
        requestQueue.stop();
        if (facebookInterstitial != null)
            facebookInterstitial.destroy();
        adLoader.removeBanner(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow leaves through the same interstitial path as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                showInterstitialThenExit();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing resumed and the handler stops the banner loop from showing a banner on a paused
     * screen; dismissing the dialogs also marks any running download as abandoned.
     */
    @Override
    protected void onPause() {
        resumed = false;
        dismissDialogs();
        adLoader.removeBanner(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Restarts banner polling, clears dialogDismissed so the next download result is processed,
     * and re-applies the ad-free layout in case the window ended while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        scheduleAdCheck();
        dialogDismissed = false;
        updateAdLayout();
    }

    /**
     * Collapses the banner container to zero height while the ad-free window has at least a minute
     * left and restores wrap-content height otherwise, using the same minute test as
     * isAdFreeActive.
     */
    public void updateAdLayout() {
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        DateTime now = DateTime.now();
        DateTime tobeEnded = formatter.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        Duration duration = new Duration(now, tobeEnded);
        if (duration.getStandardMinutes() > 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            if (adContainer != null)
                adContainer.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (adContainer != null)
                adContainer.setLayoutParams(params);
        }
    }

    /**
     * Only Android M and later have runtime permissions, so older devices skip the request; the
     * result arrives with request code 1.
     */
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Reads the intent extras and prefs, binds views and dialogs, and loads favorites; must run
     * before anything that reads images, prefs or the dialogs.
     */
    public void initViews() {
        resumed = true;
        intent = getIntent();
        extras = intent.getExtras();
        prefs = getSharedPreferences("WALL", MODE_PRIVATE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // ARRAY holds the serialized wallpaper list; IMAGENUM is the start index unless IMAGEID
        // names an item.
        images = (ArrayList<WallpaperItem>) extras.getSerializable("ARRAY");
        startPosition = extras.getInt("IMAGENUM");
        imageId = extras.getString("IMAGEID");
        // When IMAGEID is given, the index of a matching name replaces IMAGENUM; the loop does not
        // break, so with duplicate names the last match wins.
        if (imageId != null && images != null) {
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getName().equals(imageId))
                    startPosition = i;
            }
        }

        viewPager = (HackyViewPager) findViewById(R.id.image_viewpager);

        //Social Floating Menu
        socialMenu = (FloatingActionMenu) findViewById(R.id.social_floating_menu);
        downloadButton = (FloatingActionButton) findViewById(R.id.floating_download);
        shareButton = (FloatingActionButton) findViewById(R.id.floating_share);
        setAsButton = (FloatingActionButton) findViewById(R.id.floating_setas);
        setWallpaperButton = (FloatingActionButton) findViewById(R.id.floating_setwallpaper);
        // Hidden right after binding; its click listener is still set in setupOptionClicks.
        setWallpaperButton.setVisibility(View.GONE);
        pinchZoomButton = (FloatingActionButton) findViewById(R.id.floating_pinch_n_zoom);

        //Dialogs
        loadingDialog = new Dialog(this);
        selectionDialog = new Dialog(this);

        //Favorites
        favoriteIcon = (ImageView) findViewById(R.id.iv_favorite);
        Set<String> favoritesSet = new HashSet<String>();
        // The null default separates never-saved from an empty set; only a stored set is copied
        // in.
        favoritesSet = prefs.getStringSet("FAVORITES", null);
        if (favoritesSet != null)
            favorites.addAll(favoritesSet);
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: a name already in favorites is removed, otherwise it is added and
                // counted on the server.
                if (favorites.contains(String.valueOf(images.get(currentPosition).getName()))) {
                    removeFavorite(currentPosition);
                } else {
                    addFavorite(currentPosition);
                }
            }
        });

        //Texts
        uhdText = (TextView) findViewById(R.id.tx_uhd);


        // The selection dialog's rows and labels are bound here, before any button can open it.
        setupSelectionDialog();
    }

    /**
     * Shows images starting at startPosition and keeps currentPosition, the favorite icon and the
     * view counter in step with the page on screen.
     */
    public void setupViewPager() {

        adapter = new WallpaperPagerAdapter(images, this);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        // The listener is added after this jump, so the start page's position, icon and view count
        // are set by the next lines rather than by onPageSelected.
        viewPager.setCurrentItem(startPosition, true);
        currentPosition = startPosition;
        updateFavoriteIcon(startPosition);
        incrementViewCount(startPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageSelectedFlag = false;
                currentPosition = position;
                updateFavoriteIcon(position);
                incrementViewCount(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Starting a drag closes the floating menu so it never stays open over a different
                // page.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (socialMenu.isOpened())
                        socialMenu.close(true);
                }
            }
        });
    }

    /**
     * Binds the floating buttons; every download-type button clears dialogDismissed before
     * downloadImage, so an earlier cancel does not discard the new result.
     */
    public void setupOptionClicks() {
        tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "..jpg");
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismissed = false;
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "..jpg");
                downloadImage("SAVETOSDCARD");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismissed = false;
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "..jpg");
                downloadImage("SHAREIMAGE");
            }
        });
        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismissed = false;

                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "..jpg");
                downloadImage("SETAS");
            }
        });
        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismissed = false;
                tempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "4K Wallpapers" + File.separator + images.get(currentPosition).getName() + "..jpg");
                downloadImage("SETHOMEWALLPAPER");
            }
        });
        pinchZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismissed = false;
                // Zoom skips downloading and hands a URL to the zoom screen.
                showQualityChoice();
            }
        });
    }

    /**
     * Counts the zoom as an ad slot, then sends the Full HD URL straight to openPinchZoom or, for
     * UHD-capable items on Lollipop and later, shows the quality dialog with its rows rebound to
     * open the zoom screen.
     */
    public void showQualityChoice() {

        incrementAdCounter();
        if (!images.get(currentPosition).getUhdAvailable().equals("yes") || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            imageUrl = "http://images.example/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
            openPinchZoom();
        } else {
            // These listeners replace the ones downloadImage may have set on the same rows.
            uhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionDialog.dismiss();
                    imageUrl = "http://images.example/images/UHD/" + images.get(currentPosition).getName() + ".jpg";
                    openPinchZoom();
                }
            });
            fhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionDialog.dismiss();
                    imageUrl = "http://images.example/images/Full_HD/" + images.get(currentPosition).getName() + ".jpg";
                    openPinchZoom();
                }
            });
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            selectionDialog.create();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    selectionDialog.show();
                }
            });

            fetchImageSizes();
        }
    }

    /**
     * Shows the first due and loaded interstitial in the order primary, secondary, Facebook,
     * outside the ad-free window, and starts PinchZoomActivity when it closes, or at once if none
     * qualifies. The target URL travels as PATH alongside the original extras.
     */
    public void openPinchZoom() {
        if (admobInterstitialPrimary.isLoaded() && adDue && !isAdFreeActive()) {
            admobInterstitialPrimary.show();
            admobInterstitialPrimary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadInterstitials();
                    Intent intent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    // extras is the activity's own Bundle, so PATH stays in it and the next call
                    // overwrites it.
                    extras.putString("PATH", imageUrl);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } else if (admobInterstitialSecondary.isLoaded() && adDue && !isAdFreeActive()) {
            admobInterstitialSecondary.show();
            admobInterstitialSecondary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadInterstitials();
                    Intent intent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    extras.putString("PATH", imageUrl);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } else if (facebookInterstitial.isAdLoaded() && adDue && !isAdFreeActive()) {
            facebookInterstitial.show();
            facebookInterstitial.setAdListener(new AbstractAdListener() {
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    super.onInterstitialDismissed(ad);
                    loadInterstitials();
                    Intent intent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    extras.putString("PATH", imageUrl);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
            extras.putString("PATH", imageUrl);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Asks the server for the Full HD and UHD file sizes of the current image and shows them on
     * the selection dialog rows; a response of "-1" shows the label without a size, and errors
     * leave the labels unchanged.
     */
    public void fetchImageSizes() {

        fullHdSizeRequest = new StringRequest(Request.Method.POST, "http://images.example/script/ImageSize/fullHD_imagesize.php", new Response.Listener<String>() {
            @Override
            public void onResponse(final String sizeText) {
                if (sizeText != null) {
                    try {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!sizeText.equals("-1"))
                                    fhdSizeText.setText("Full HD Image \n(" + sizeText + ")");
                                else
                                    fhdSizeText.setText("Full HD Image");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Reads currentPosition when the request is sent, not when it was queued.
                params.put("imagename", images.get(currentPosition).getName());
                return params;
            }
        };
        fullHdSizeRequest.setShouldCache(false);
        fullHdSizeRequest.setTag(requestTag);
        requestQueue.add(fullHdSizeRequest);

        uhdSizeRequest = new StringRequest(Request.Method.POST, "http://images.example/script/ImageSize/UHD_imagesize.php", new Response.Listener<String>() {
            @Override
            public void onResponse(final String sizeText) {
                if (sizeText != null) {
                    try {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!sizeText.equals("-1"))
                                    uhdSizeText.setText("4K Image \n(" + sizeText + ")");
                                else
                                    uhdSizeText.setText("4K Image");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("imagename", images.get(currentPosition).getName());
                return params;
            }
        };
        uhdSizeRequest.setShouldCache(false);
        uhdSizeRequest.setTag(requestTag);
        requestQueue.add(uhdSizeRequest);
    }

    /**
     * Builds the quality dialog once: no title bar, its layout, the row and label views, and a
     * dismiss listener that resets the labels so sizes fetched for one image never show for the
     * next.
     */
    public void setupSelectionDialog() {
        // requestFeature must come before setContentView; the try keeps a throw there from
        // stopping setup.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                selectionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            else
                selectionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        selectionDialog.setContentView(R.layout.image_selection_dialog_view);
        uhdOption = (LinearLayout) selectionDialog.findViewById(R.id.option_uhd_image);
        fhdOption = (LinearLayout) selectionDialog.findViewById(R.id.option_fhd_image);
        uhdSizeText = (TextView) selectionDialog.findViewById(R.id.options_tx_uhd);
        fhdSizeText = (TextView) selectionDialog.findViewById(R.id.options_tx_fhd);
        selectionDialog.setCancelable(true);
        selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    fhdSizeText.setText("Full HD Image");
                    uhdSizeText.setText("4K Image");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called for every new download on the same Dialog: sets its content, binds
     * downloadProgressBar, shows it on the main looper and marks dialogDismissed when it closes.
     * On later calls the window already has content, so requestFeature throws inside the try and
     * the no-title setting from the first call remains.
     */
    public void setupLoadingDialog() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            else
                loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog.setContentView(R.layout.loading_dialog_view);
        downloadProgressBar = (ProgressBar) loadingDialog.findViewById(R.id.image_download_progress_bar);
        // Cancelable, so back dismisses it and abandons the download through the dismiss listener.
        loadingDialog.setCancelable(true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadingDialog.create();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadingDialog.show();
            }
        });
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogDismissed = true;
            }
        });
    }

    /**
     * Below Android M this is always false; on M and later it reflects READ_EXTERNAL_STORAGE.
     */
    public boolean isReadStorageGranted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
