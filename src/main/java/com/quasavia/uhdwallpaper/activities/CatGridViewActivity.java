/*
 * Runs one screen whose page is chosen by the CAT extra: a two-column grid of wallpapers fetched
 * from a server, the saved favorites, a disclaimer panel, or a settings panel with a cache-size
 * label. onCreate calls initViews, initAds and initInterstitialAds in that order and then fills
 * the chosen page. refreshWallpapers and loadWallpapers share the wallpapers list, isLoading,
 * sortOrder and the failover state. Ad state lives in the WALL preferences: a back-navigation
 * counter decides when an interstitial is shown, a rewarded video extends an ad-free end time, and
 * a banner is polled for while the screen is visible.
 */
package com.quasavia.uhdwallpaper.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.adapters.CategoryAdapter;
import com.quasavia.uhdwallpaper.adapters.ImageGridAdapter;
import com.quasavia.uhdwallpaper.application.AdLoader;
import com.quasavia.uhdwallpaper.models.Category;
import com.quasavia.uhdwallpaper.models.WallpaperItem;
import com.quasavia.uhdwallpaper.network.VolleySingleton;

import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatGridViewActivity extends AppCompatActivity {

    /**
     * loadWallpapers only appends to this list, so refreshWallpapers clears it before each reload;
     * without that clear, a reload would add the new page after the old one.
     */
    ArrayList<WallpaperItem> wallpapers = new ArrayList<>();
    ArrayList<Category> moreApps;
    RecyclerView recyclerView;
    RecyclerView moreAppsRecycler;
    ImageGridAdapter wallpaperAdapter;
    CategoryAdapter moreAppsAdapter;
    Bundle extras;
    Intent intent;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    LinearLayout homeOption, favoritesOption, rateAppOption, disclaimerOption, shareOption, suggestionOption, settingsOption;
    RelativeLayout adContainer, settingsContainer;
    LinearLayout cacheContainer;
    /**
     * Holds the back-navigation counter as text, so it can be compared directly with the string
     * entries of R.array.adtoshow.
     */
    String title, interstitialCount;
    SharedPreferences prefs;
    private SwipeRefreshLayout refreshLayout;
    String category;
    TextView sortNameView;
    StringRequest wallpaperRequest, feedbackRequest;
    /**
     * Endpoint for the next wallpaper load. The error handler in loadWallpapers moves it to the
     * backup addresses, and refreshWallpapers puts it back to the primary one.
     */
    String apiUrl;
    /**
     * True from the start of loadWallpapers until its response is handled or its retries are
     * spent. refreshWallpapers and onOptionsItemSelected check it to refuse overlapping loads.
     */
    boolean isLoading = false;
    /**
     * Number of failovers already used by the current load, from 0 to 2; refreshWallpapers resets
     * it to 0.
     */
    int retryCount = 0;
    /**
     * Sent as the "sort" POST parameter and mapped to a header label by updateHeaderTitle. It
     * starts at "random", which no menu case sets again.
     */
    private String sortOrder = "random";
    RequestQueue requestQueue;
    /**
     * Tag put on wallpaper and feedback requests, so cancelPendingRequests can drop them together.
     */
    private static String TAG = CatGridViewActivity.class.getSimpleName();
    RatingDialog ratingDialog;
    /**
     * Set by checkInterstitialEligibility and incrementInterstitialCount. Back and Up navigation
     * show an interstitial only while it is true.
     */
    boolean showInterstitial = false;
    /**
     * Primary and backup AdMob interstitials, tried in that order before the Facebook one when
     * leaving the screen.
     */
    InterstitialAd interstitialAd, backupInterstitialAd;
    com.facebook.ads.InterstitialAd facebookInterstitialAd;
    /**
     * Guards UI work that can arrive after the screen is left: banner display and the rewarded-ad
     * dialogs run only while it is true. It is set true in onCreate, initViews and onResume, and
     * false in onPause and onDestroy.
     */
    private boolean isVisible = false;
    LinearLayout rewardedAdsOption;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Returns the current time as ISO text, which updateAdTimers parses back with the same ISO
     * formatter, so all the timestamps it compares go through one parser.
     */
    private String nowString() {
        return DateTime.now().toString();
    }

    /**
     * Reports connected whenever an active network entry exists, without asking whether that
     * network is actually connected. A missing ConnectivityManager or any exception gives false.
     * Only the rate-app row checks it.
     */
    private boolean isNetworkConnected() {
        Context context = CatGridViewActivity.this;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        try {
            if (cm != null) {
                if (cm.getActiveNetworkInfo() != null) {
                    isConnected = true;
                }
            }
        } catch (Exception e) {
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * Loads both AdMob interstitials with a request built from the stored consent status, then the
     * Facebook one. Non-personalized and unknown consent add the extras from createNpaExtras;
     * personalized consent sends a plain request.
     */
    private void loadAds() {
        ConsentStatus consentStatus=ConsentInformation.getInstance(this).getConsentStatus();
        if(consentStatus==ConsentStatus.NON_PERSONALIZED||consentStatus==ConsentStatus.UNKNOWN){
            AdRequest adRequest=new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class,createNpaExtras())
                    .build();
            interstitialAd.loadAd(adRequest);
            AdRequest backupAdRequest=new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class,createNpaExtras())
                    .build();
            backupInterstitialAd.loadAd(backupAdRequest);
        }
        else if(consentStatus==ConsentStatus.PERSONALIZED){
            AdRequest adRequest=new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
            AdRequest backupAdRequest=new AdRequest.Builder()
                    .build();
            backupInterstitialAd.loadAd(backupAdRequest);
        }
        // The Facebook interstitial is loaded only when none is ready, so calling loadAds again
        // does not throw away an ad that is waiting to be shown.
        if(!facebookInterstitialAd.isAdLoaded()){
            facebookInterstitialAd.loadAd();
        }
    }

    /**
     * Counts both the internal and external cache directories; a missing one counts as 0. Any
     * other failure while reading them is caught and the label keeps its previous text.
     */
    private void updateCacheSize() {
        long size = 0;
        try {
            size += getDirectorySize(getCacheDir());
            size += getDirectorySize(getExternalCacheDir());
            TextView cacheSizeView=(TextView)findViewById(R.id.cachesize_tx);
            String sizeString=formatBytes(size);
            cacheSizeView.setText(sizeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the unit from how many whole powers of 1024 fit in the value, then prints at most one
     * decimal with thousands grouping. For 1536, log10(1536)/log10(1024) is about 1.06, which
     * truncates to 1, giving 1.5 and "1.5 kB". For 1000 the group is 0 and the text is "1,000
     * Bytes". Zero or negative input returns "0 Bytes" before the logarithm, which is undefined
     * there.
     */
    public static String formatBytes(long bytes) {
        if(bytes <= 0) return "0 Bytes";

        String[] units = new String[]{"Bytes", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Deletes depth-first, children before the directory itself, because File.delete refuses a
     * non-empty directory. It stops at the first child that cannot be deleted and returns false,
     * leaving the rest in place. A null path, or one that is neither a file nor a directory (such
     * as one that no longer exists), returns false.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
            return file.delete();
        } else if (file != null && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Looks one step ahead: with a stored count of 2 it searches R.array.adtoshow for "3", the
     * value incrementInterstitialCount will produce on the next back press. This method only sets
     * showInterstitial to true; a miss leaves the field as it was. The array is read from
     * resources again on every loop pass.
     */
    public void checkInterstitialEligibility() {
        interstitialCount=String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
        for(int i = 0; i< getResources().getStringArray(R.array.adtoshow).length; i++){
            if(getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(interstitialCount)+1))){
                showInterstitial=true;
                break;
            }
        }
    }

    /**
     * Raises the stored back-navigation counter by one, then sets showInterstitial from the new
     * value: true when its text is an entry of R.array.adtoshow, false when it is not, and
     * unchanged if the array is empty. Example: a stored 4 becomes 5, and an entry "5" turns the
     * flag on.
     */
    public void incrementInterstitialCount() {
        SharedPreferences.Editor editor= prefs.edit();
        int exitCount = prefs.getInt("INTERSTITIALAD", 0);
        exitCount++;
        editor.putInt("INTERSTITIALAD", exitCount);
        editor.apply();

        // Read back after apply, which updates the in-memory preferences at once, so this is the
        // value just written.
        interstitialCount=String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
        // Once the counter reaches 100, the stored value goes back to 0. interstitialCount keeps
        // the text read above, so this call still matches entries against "100".
        if(Integer.valueOf(interstitialCount)>=100){
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }

        // The else branch clears the flag on each miss and a match breaks the loop. The outcome is
        // therefore true if any entry matches, whatever its position.
        for(int i = 0; i< getResources().getStringArray(R.array.adtoshow).length; i++){
            if(getResources().getStringArray(R.array.adtoshow)[i].equals(interstitialCount)){
                showInterstitial=true;
                break;
            }else {
                showInterstitial=false;
            }
        }
    }

    /**
     * Fetches a JSON array of other apps through the shared VolleySingleton queue. When at least
     * one usable entry arrives, it fills the drawer's more-apps list and reveals its heading. The
     * request is neither cached nor tagged, and a failed request changes nothing on screen.
     */
    public void loadMoreApps() {
        moreApps = new ArrayList<>();
        moreAppsRecycler = (RecyclerView) findViewById(R.id.more_apps_recyclerview);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                "http://backup.example/data/uhdwallpapers/script/more_apps.php",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // Get current json object
                                JSONObject categoryObject = response.getJSONObject(i);

                                // Only "id" is required. A missing "name" falls back to the id and
                                // a missing "package_name" to an empty string, so {"id":"7"}
                                // becomes Category("7","7",""). An entry that throws JSONException
                                // is skipped on its own without ending the loop.
                                if(categoryObject.has("id")) {
                                    if(categoryObject.has("name")){
                                        if(categoryObject.has("package_name")){
                                            Category category = new Category(categoryObject.getString("id"),
                                                    categoryObject.getString("name"),categoryObject.getString("package_name") );
                                            moreApps.add(category);
                                        }else {
                                            Category category = new Category(categoryObject.getString("id"),
                                                    categoryObject.getString("name"),"" );
                                            moreApps.add(category);
                                        }
                                    }else {
                                        if(categoryObject.has("package_name")){
                                            Category category = new Category(categoryObject.getString("id"),
                                                    categoryObject.getString("id"),categoryObject.getString("package_name") );
                                            moreApps.add(category);
                                        }else {
                                            Category category = new Category(categoryObject.getString("id"),
                                                    categoryObject.getString("id"),"" );
                                            moreApps.add(category);
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // With no usable entries, the list and its heading stay hidden.
                        if (moreApps.size() != 0) {
                            try {
                                moreAppsRecycler.setLayoutManager(new LinearLayoutManager(CatGridViewActivity.this));

                                moreAppsAdapter = new CategoryAdapter(CatGridViewActivity.this, moreApps, "more_apps");

                                //Adding adapter to recyclerview
                                moreAppsRecycler.setAdapter(moreAppsAdapter);
                                // Nested scrolling is turned off, so the list scrolls with its
                                // surrounding layout instead of on its own.
                                moreAppsRecycler.setNestedScrollingEnabled(false);
                                ((LinearLayout)findViewById(R.id.more_apps_text)).setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        jsonArrayRequest.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Called from onPause and onDestroy so the rating dialog is not left showing over a window
     * that is going away. A null or already hidden dialog is left alone.
     */
    public void dismissRatingDialog() {
        if (ratingDialog != null) {
            if (ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
        }
    }

    /**
     * Cancels every request on this activity's own queue that carries TAG, which covers wallpaper
     * loads and feedback posts. Requests sent through VolleySingleton are not touched.
     */
    public void cancelPendingRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    /**
     * Sums file lengths under dir recursively. Entries that are neither a file nor a directory add
     * nothing, and a missing dir, such as an absent external cache, counts as 0.
     */
    public long getDirectorySize(File dir) {
        long size = 0;
        if (dir == null || !dir.isDirectory()) return size;
        for (File file : dir.listFiles()) {
            if (file != null && file.isDirectory()) {
                size += getDirectorySize(file);
            } else if (file != null && file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Only the internal cache directory is deleted, including the directory itself.
     * updateCacheSize then recounts both the internal and external caches, so the label shows what
     * remains, including any external cache. A failure is printed and the label is still
     * refreshed.
     */
    public void clearCache(Context context) {
        try {
            deleteRecursively(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateCacheSize();
    }

    /**
     * Must run after initViews, because updateAdTimers reads prefs. The Application object is cast
     * to AdLoader, which performs every banner load, show and remove. A banner load starts here
     * only when none is loaded and both ages pass their limits: more than 120 seconds since the
     * saved time and more than 30 since the last reload. Polling starts either way.
     */
    public void initAds() {
        updateAdTimers();
        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);

        adLoader = (AdLoader) getApplication();

        if(!adLoader.isBannerLoaded()){
            if(savedAgeSeconds>120 && adReloadAgeSeconds>30){
                adLoader.loadBanner(adContainer);
            }
        }

        startAdPolling();
    }

    /**
     * Builds the list of bundled third-party notices, each given the Apache 2.0 license object. It
     * shows them in a dialog that also carries the dialog library's own license entry. The View
     * argument is not used.
     */
    public void licenses(View view) {
        Notices notices = new Notices();
        notices.addNotice(new Notice("PhotoView", "https://code.example/samrivers/PhotoView", "Copyright 2017 Sam Rivers", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("android-volley","https://code.example/leemorgan/android-volley","Copyright (C) 2014,2015,2016 Lee Morgan\n" +
                "\n" +
                "Copyright (C) 2011 The Android Open Source Project",new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("SmartTabLayout", "https://code.example/tabmaker/SmartTabLayout", "Copyright (C) 2015 tabmaker\n" +
                "\n" +
                "Copyright (C) 2013 The Android Open Source Project", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android Open Source Project", "https://developer.android.com/topic/libraries/support-library/index.html", "Copyright (C) 2013 The Android Open Source Project", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("AppRater-Dialog", "https://code.example/kimharper/AppRater-Dialog", "Copyright 2017 Kim Harper", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("glide", "https://github.com/bumptech/glide", "License for everything not in third_party and not otherwise marked:\n" +
                "\n" +
                "Copyright 2014 Google, Inc. All rights reserved.\n" +
                "\n" +
                "Redistribution and use in source and binary forms, with or without modification, are\n" +
                "permitted provided that the following conditions are met:\n" +
                "\n" +
                "   1. Redistributions of source code must retain the above copyright notice, this list of\n" +
                "         conditions and the following disclaimer.\n" +
                "\n" +
                "   2. Redistributions in binary form must reproduce the above copyright notice, this list\n" +
                "         of conditions and the following disclaimer in the documentation and/or other materials\n" +
                "         provided with the distribution.\n" +
                "\n" +
                "THIS SOFTWARE IS PROVIDED BY GOOGLE, INC. ``AS IS'' AND ANY EXPRESS OR IMPLIED\n" +
                "WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND\n" +
                "FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL GOOGLE, INC. OR\n" +
                "CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR\n" +
                "CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\n" +
                "SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON\n" +
                "ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING\n" +
                "NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF\n" +
                "ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n" +
                "\n" +
                "The views and conclusions contained in the software and documentation are those of the\n" +
                "authors and should not be interpreted as representing official policies, either expressed\n" +
                "or implied, of Google, Inc.\n" +
                "---------------------------------------------------------------------------------------------\n" +
                "License for third_party/disklrucache:\n" +
                "\n" +
                "Copyright 2012 Pat Quinn\n" +
                "Copyright 2011 The Android Open Source Project\n" +
                "\n" +
                "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                "you may not use this file except in compliance with the License.\n" +
                "You may obtain a copy of the License at\n" +
                "\n" +
                "   http://www.apache.org/licenses/LICENSE-2.0\n" +
                "\n" +
                "Unless required by applicable law or agreed to in writing, software\n" +
                "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                "See the License for the specific language governing permissions and\n" +
                "limitations under the License.\n" +
                "---------------------------------------------------------------------------------------------\n" +
                "License for third_party/gif_decoder:\n" +
                "\n" +
                "Copyright (c) 2013 Xcellent Creations, Inc.\n" +
                "\n" +
                "Permission is hereby granted, free of charge, to any person obtaining\n" +
                "a copy of this software and associated documentation files (the\n" +
                "\"Software\"), to deal in the Software without restriction, including\n" +
                "without limitation the rights to use, copy, modify, merge, publish,\n" +
                "distribute, sublicense, and/or sell copies of the Software, and to\n" +
                "permit persons to whom the Software is furnished to do so, subject to\n" +
                "the following conditions:\n" +
                "\n" +
                "The above copyright notice and this permission notice shall be\n" +
                "included in all copies or substantial portions of the Software.\n" +
                "\n" +
                "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,\n" +
                "EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF\n" +
                "MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND\n" +
                "NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE\n" +
                "LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION\n" +
                "OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION\n" +
                "WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.\n" +
                "---------------------------------------------------------------------------------------------\n" +
                "License for third_party/gif_encoder/AnimatedGifEncoder.java and\n" +
                "third_party/gif_encoder/LZWEncoder.java:\n" +
                "\n" +
                "No copyright asserted on the source code of this class. May be used for any\n" +
                "purpose, however, refer to the Unisys LZW patent for restrictions on use of\n" +
                "the associated LZWEncoder class. Please forward any corrections to\n" +
                "maintainer@mail.example.\n" +
                "\n" +
                "-----------------------------------------------------------------------------\n" +
                "License for third_party/gif_encoder/NeuQuant.java\n" +
                "\n" +
                "Copyright (c) 1994 Jo Ellis\n" +
                "\n" +
                "NEUQUANT Neural-Net quantization algorithm by Jo Ellis, 1994. See\n" +
                "\"Kohonen neural networks for optimal colour quantization\" in \"Network:\n" +
                "Computation in Neural Systems\" Vol. 5 (1994) pp 351-367. for a discussion of\n" +
                "the algorithm.\n" +
                "\n" +
                "Any party obtaining a copy of these files from the author, directly or\n" +
                "indirectly, is granted, free of charge, a full and unrestricted irrevocable,\n" +
                "world-wide, paid up, royalty-free, nonexclusive right and license to deal in\n" +
                "this software and documentation files (the \"Software\"), including without\n" +
                "limitation the rights to use, copy, modify, merge, publish, distribute,\n" +
                "sublicense, and/or sell copies of the Software, and to permit persons who\n" +
                "receive copies from any such party to do so, with the only requirement being\n" +
                "that this copyright notice remain intact.", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Android Support Libraries", "https://developer.android.com/topic/libraries/support-library/index.html", "Copyright (C) 2013 The Android Open Source Project", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("FloatingActionButton", "https://code.example/rayholt/FloatingActionButton", "Copyright 2015 Ray Holt\n" +
                "\n" +
                "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                "you may not use this file except in compliance with the License.\n" +
                "You may obtain a copy of the License at\n" +
                "\n" +
                "   http://www.apache.org/licenses/LICENSE-2.0\n" +
                "\n" +
                "Unless required by applicable law or agreed to in writing, software\n" +
                "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                "See the License for the specific language governing permissions and\n" +
                "limitations under the License.", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Joda-Time", "https://code.example/timedev/joda-time-android", "Copyright timedev\n" +
                "\n" +
                "Licensed under the Apache License, Version 2.0 (the \"License\");\n" +
                "you may not use this file except in compliance with the License.\n" +
                "You may obtain a copy of the License at\n" +
                "\n" +
                "   http://www.apache.org/licenses/LICENSE-2.0\n" +
                "\n" +
                "Unless required by applicable law or agreed to in writing, software\n" +
                "distributed under the License is distributed on an \"AS IS\" BASIS,\n" +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\n" +
                "See the License for the specific language governing permissions and\n" +
                "limitations under the License.", new de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20()));
        new de.psdev.licensesdialog.LicensesDialog.Builder(this).setNotices(notices).setIncludeOwnLicense(true).build().show();
    }

    /**
     * Handler that runs the banner poll. onPause and onDestroy clear every pending callback on it,
     * which stops polling.
     */
    Handler adHandler;
    /**
     * Posts itself again through adHandler until the banner is loaded.
     */
    Runnable adRetryRunnable;
    AdLoader adLoader;
    /**
     * Poll attempt counter for the current round, from 1 to 16. Because it is a field, a restart
     * from onResume continues the count of the previous round.
     */
    int adPollCount=1;
    /**
     * Whole seconds since the SAVEDDATENTIME preference, refreshed by updateAdTimers; banner loads
     * need more than 120.
     */
    int savedAgeSeconds=0;
    /**
     * Whole seconds since the ADRELOADEDDATENTIME preference, refreshed by updateAdTimers; banner
     * loads need more than 30.
     */
    int adReloadAgeSeconds=0;

    // Polls once a second until the banner is loaded; after 15 tries it reloads and waits 3 seconds
    public void startAdPolling() {
        // Each call replaces adHandler and adRetryRunnable. The runnable posts through these
        // fields, so queued retries use the newest handler and runnable.
        adHandler = new Handler();
        adRetryRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // When the banner is ready, showing it and clearing queued retries are posted
                    // to the main looper, and the display is skipped if the screen has been left
                    // in the meantime. The ages are then recomputed, and if both pass their limits
                    // a fresh banner load starts. No retry is queued on this path, so polling ends
                    // here.
                    if(adLoader.isBannerLoaded()){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(isVisible){
                                    adLoader.showBanner(adContainer);
                                }
                                adHandler.removeCallbacksAndMessages(null);
                            }
                        });
                        updateAdTimers();
                        if(savedAgeSeconds>120 && adReloadAgeSeconds>30){
                            adLoader.loadBanner(adContainer);
                        }
                    } else {
                        // Trace: counts 1 through 15 each add one and queue the next check after
                        // 1000 ms. The check that finds 16 requests a new banner, resets to 1 and
                        // waits 3000 ms, so a round with no banner lasts roughly 18 seconds.
                        if(adPollCount<16){
                            adPollCount++;
                            adHandler.postDelayed(adRetryRunnable, 1000);
                        }else {
                            adLoader.loadBanner(adContainer);
                            adPollCount=1;
                            adHandler.postDelayed(adRetryRunnable, 3000);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // The first check runs at once on the calling thread rather than after a delay.
        adRetryRunnable.run();
    }

    /**
     * Turns the two stored timestamps into ages in whole seconds, measured up to now. A missing
     * preference uses a built-in timestamp from long ago, so its age is very large and passes both
     * limits. If a string cannot be parsed, the error is printed and the affected age keeps its
     * previous value. Example: saved 150 seconds ago and reloaded 40 seconds ago give 150 and 40,
     * which lets a banner load go through.
     */
    public void updateAdTimers() {
        org.joda.time.format.DateTimeFormatter dtf = ISODateTimeFormat.dateTime();
        DateTime savedDateTime=null, adLoadedDateTime=null;
        try{
            savedDateTime = dtf.parseDateTime(prefs.getString("SAVEDDATENTIME","1994-12-31T18:20:55.445+05:30"));
            adLoadedDateTime = dtf.parseDateTime(prefs.getString("ADRELOADEDDATENTIME","1994-12-31T18:20:55.445+05:30"));
        }catch (Exception e){
            e.printStackTrace();
        }
        DateTime currentDateTime=null;
        try{
            currentDateTime = dtf.parseDateTime(nowString());
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            if(currentDateTime!=null&&savedDateTime!=null){
                Duration timePast = new Duration(savedDateTime, currentDateTime);
                savedAgeSeconds=(int)timePast.getStandardSeconds();
            }
        }catch (Exception e){
            savedAgeSeconds=0;
        }
        try{
            if(currentDateTime!=null&&adLoadedDateTime!=null){
                Duration reloadTimePast = new Duration(adLoadedDateTime, currentDateTime);
                adReloadAgeSeconds=(int)reloadTimePast.getStandardSeconds();
            }
        }catch (Exception e){
            adReloadAgeSeconds=0;
        }
    }

    /**
     * Wires the cache row to clearCache and fills the size label once. Only the settings page
     * calls it.
     */
    public void setupCacheClear() {
        cacheContainer=(LinearLayout)findViewById(R.id.cachecontainer);
        cacheContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache(CatGridViewActivity.this);
            }
        });
        updateCacheSize();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed and the activity stays. Otherwise the counter is raised before
        // the check, so the decision uses the new count. The first ready ad among the primary
        // AdMob, backup AdMob and Facebook interstitials is shown when the flag is on and no
        // ad-free time is active, and finish waits for that ad to close. If none is shown, the
        // activity finishes at once.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            incrementInterstitialCount();
            if (interstitialAd.isLoaded() && showInterstitial &&!isAdFree()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                interstitialAd.show();
            }else if(backupInterstitialAd.isLoaded() && showInterstitial &&!isAdFree()){
                backupInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                backupInterstitialAd.show();
            }else if(facebookInterstitialAd.isAdLoaded() && showInterstitial &&!isAdFree()){
                facebookInterstitialAd.show();
                facebookInterstitialAd.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        finish();
                    }
                });
            }else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_grid_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Every new screen starts on the primary endpoint; failover in loadWallpapers can change
        // apiUrl later.
        apiUrl = "http://primary.example/script/get_info.php";
        // This queue belongs to this activity and is stopped in onDestroy. Wallpaper and feedback
        // requests use it, while the more-apps list goes through VolleySingleton.
        requestQueue = Volley.newRequestQueue(this);
        isVisible = true;

        // Order matters: initViews sets prefs and category, which initAds, initInterstitialAds and
        // the page choice below all use.
        initViews();
        initAds();
        initInterstitialAds();
        // These three CAT values select local pages. Any other value is sent to the server as the
        // wallpaper category.
        if (category.equals("disclaimer")) {
            ((RelativeLayout) findViewById(R.id.disclaimer)).setVisibility(View.VISIBLE);
        } else if (category.equals("favorite")) {
            Set<String> favs = new HashSet<>();
            // Favorites are stored only as a set of wallpaper ids, so the grid items get empty
            // category, view-count and uhd fields. Their order follows the set's iteration order,
            // not the order in which they were saved.
            favs = prefs.getStringSet("FAVORITES", null);
            if (favs == null || favs.size() == 0) {
                LinearLayout noFavoriteLayout = (LinearLayout) findViewById(R.id.no_favorite_section);
                noFavoriteLayout.setVisibility(View.VISIBLE);

            } else {
                List<String> wallIds = new ArrayList<>();
                wallIds.addAll(favs);
                for (int i = 0; i < wallIds.size(); i++) {
                    wallpapers.add(new WallpaperItem(wallIds.get(i), "", "", ""));
                }

                try {
                    // Two columns, the same layout loadWallpapers uses.
                    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

                    wallpaperAdapter = new ImageGridAdapter(this, wallpapers);

                    //Adding adapter to recyclerview
                    recyclerView.setAdapter(wallpaperAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (category.equals("settings")) {
            settingsContainer.setVisibility(View.VISIBLE);
            setupCacheClear();
        } else {
            loadWallpapers();
        }
        // Runs last, after initAds has found the banner container, so the container gets zero
        // height while ad-free time is active.
        updateAdLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sort and reload menu is inflated only for wallpaper pages; the three local pages get
        // no items.
        if (category.equals("disclaimer") || category.equals("favorite") || category.equals("settings")) {
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.grid_activity_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so a banner or dialog callback that lands during teardown shows nothing.
        isVisible = false;
        dismissRatingDialog();
        // Only requests tagged with TAG on requestQueue are cancelled, and that queue is stopped.
        // The more-apps request goes through VolleySingleton without a tag.
        cancelPendingRequests();
        requestQueue.stop();
        if (facebookInterstitialAd != null) {
            facebookInterstitialAd.destroy();
        }
        // The banner is removed from this screen's container and the poll's pending callbacks are
        // cleared, ending startAdPolling.
        adLoader.removeBanner(adContainer);
        adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A sort picked while a load is running is ignored, so the header shown when that load
        // ends still names its sort.
        if (isLoading && item.getItemId() != android.R.id.home && item.getItemId() != R.id.options_reload) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up navigation follows the same interstitial chain as onBackPressed: it raises
                // the counter first, then finishes either after the ad closes or at once.
                incrementInterstitialCount();
                if (interstitialAd.isLoaded() && showInterstitial &&!isAdFree()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            finish();
                        }
                    });
                    interstitialAd.show();
                }else if(backupInterstitialAd.isLoaded() && showInterstitial &&!isAdFree()){
                    backupInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            finish();
                        }
                    });
                    backupInterstitialAd.show();
                }else if(facebookInterstitialAd.isAdLoaded() && showInterstitial &&!isAdFree()){
                    facebookInterstitialAd.show();
                    facebookInterstitialAd.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            finish();
                        }
                    });
                }else {
                    finish();
                }
                break;
            // Reload keeps the current sort. Every other case stores its sort key and reloads, and
            // updateHeaderTitle names the sort once the new page arrives. During a load these
            // calls reach refreshWallpapers, which then only stops the spinner.
            case R.id.options_reload:
                refreshWallpapers();
                break;
            case R.id.todays_hit:
                sortOrder = "todays";
                refreshWallpapers();
                break;
            case R.id.weekly_hit:
                sortOrder = "weekly";
                refreshWallpapers();
                break;
            case R.id.monthly_hit:
                sortOrder = "monthly";
                refreshWallpapers();
                break;
            case R.id.sixmonths_hit:
                sortOrder = "6months";
                refreshWallpapers();
                break;
            case R.id.yearly_hit:
                sortOrder = "yearly";
                refreshWallpapers();
                break;
            case R.id.most_viewed:
                sortOrder = "views";
                refreshWallpapers();
                break;
            case R.id.most_download:
                sortOrder = "downloads";
                refreshWallpapers();
                break;
            case R.id.most_favorite:
                sortOrder = "favorites";
                refreshWallpapers();
                break;
            case R.id.latest_old:
                sortOrder = "latest";
                refreshWallpapers();
                break;
            case R.id.old_latest:
                sortOrder = "old";
                refreshWallpapers();
                break;
            case R.id.options_shuffle:
                sortOrder = "shuffle";
                refreshWallpapers();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Leaving the screen removes the banner and stops polling. onResume starts a new poll
        // round and applies the ad-free layout again.
        isVisible = false;
        dismissRatingDialog();
        adLoader.removeBanner(adContainer);
        adHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // Applies the container height again, so ad-free time that ran out while paused brings the
        // banner space back.
        startAdPolling();
        updateAdLayout();
    }

    /**
     * Opens the privacy policy page with an ACTION_VIEW intent; the View argument is not used.
     */
    public void openpolicies(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://primary.example/privacypolicy.html")));
    }

    /**
     * Reads the CAT and TITLE extras and the WALL preferences that the rest of the activity relies
     * on, then wires pull-to-refresh, the drawer and the rewarded-ad row. The launching intent
     * must carry extras, and setupDrawerOptions needs category to be set first.
     */
    public void initViews() {
        isVisible = true;
        intent = getIntent();
        extras = intent.getExtras();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        sortNameView = (TextView) findViewById(R.id.trend_sortname_cat_name);
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("4K WALLPAPERS");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Every preference key in this class lives in this one file: favorites, the back counter,
        // the ad timestamps and the rating flag.
        prefs = getSharedPreferences("WALL", Context.MODE_PRIVATE);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_drawer);
        settingsContainer = (RelativeLayout) findViewById(R.id.settings_container);
        homeOption = (LinearLayout) findViewById(R.id.options_home);
        favoritesOption = (LinearLayout) findViewById(R.id.options_favorites);
        suggestionOption = (LinearLayout) findViewById(R.id.options_suggestion);
        shareOption = (LinearLayout) findViewById(R.id.options_share_app);
        rateAppOption = (LinearLayout) findViewById(R.id.options_rate_app);
        disclaimerOption = (LinearLayout) findViewById(R.id.options_disclaimer);
        settingsOption = (LinearLayout) findViewById(R.id.options_settings);

        category = extras.getString("CAT");
        title = extras.getString("TITLE");

        // A non-empty TITLE replaces the fixed toolbar title set above.
        if (getSupportActionBar() != null && title != null && !title.equals("")) {
            toolbar.setTitle(title);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.view_refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Disclaimer, favorite and settings pages have nothing to reload, so a pull only
                // stops the spinner.
                if (category.equals("disclaimer") || category.equals("favorite") || category.equals("settings")) {
                    refreshLayout.setRefreshing(false);
                } else {
                    refreshWallpapers();
                }
            }
        });

        setupDrawerOptions();

        setupRewardedAds();

    }

    /**
     * True while the stored ad-free end time is at least one whole minute ahead.
     * getStandardMinutes truncates: an end 90 seconds ahead gives 1 and true, 50 seconds gives 0
     * and false, and a past end gives a negative value and false. With no stored end, the fallback
     * timestamp lies in the past, so ads are allowed.
     */
    public boolean isAdFree(){
        boolean status;
        org.joda.time.format.DateTimeFormatter dtf = ISODateTimeFormat.dateTime();
        DateTime tobeendedtime = dtf.parseDateTime(prefs.getString("TOBEENDEDDATENTIME","1994-12-31T18:20:55.445+05:30"));
        Duration timePast = new Duration(DateTime.now(), tobeendedtime);
        if(timePast.getStandardMinutes()>0){
            status=true;
        }else {
            status=false;
        }
        return status;
    }

    /**
     * Applies the same one-minute test as isAdFree. During ad-free time the banner container gets
     * zero height; otherwise it wraps its content. A null container is left untouched.
     */
    public void updateAdLayout() {
        org.joda.time.format.DateTimeFormatter dtf = ISODateTimeFormat.dateTime();
        DateTime tobeendedtime = dtf.parseDateTime(prefs.getString("TOBEENDEDDATENTIME","1994-12-31T18:20:55.445+05:30"));
        Duration timePast = new Duration(DateTime.now(), tobeendedtime);
        RelativeLayout.LayoutParams paramsNoAd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(timePast.getStandardMinutes()>0){
            if(adContainer!=null) {
                adContainer.setLayoutParams(paramsNoAd);
            }

        }else {
            if(adContainer!=null) {
                adContainer.setLayoutParams(params);
            }
        }
    }

    /**
     * Shows a dialog the user cannot cancel, offering a rewarded video, with a message that
     * depends on the stored ad-free end time. The dialog is created on the UI thread and only
     * while the screen is visible.
     */
    public void showRewardedAdDialog() {

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(CatGridViewActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            builder = new AlertDialog.Builder(CatGridViewActivity.this);
        }

        builder.setTitle("\uD83E\uDD47 Rewarded Ad \uD83E\uDD47")
                .setCancelable(false)
                .setPositiveButton("Watch an Video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // If no video is ready, a toast asks for a short wait and the same builder
                        // is shown again, so the dialog comes back instead of staying closed.
                        if (rewardedVideoAd.isLoaded()) {
                            rewardedVideoAd.show();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (isVisible) {
                                            Toast.makeText(CatGridViewActivity.this, "Looks Empty Right Now. Try Again in few Seconds.", Toast.LENGTH_SHORT).show();
                                            builder.create().show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });

        org.joda.time.format.DateTimeFormatter dtf = ISODateTimeFormat.dateTime();
        DateTime tobeendedtime = dtf.parseDateTime(prefs.getString("TOBEENDEDDATENTIME","1994-12-31T18:20:55.445+05:30"));
        // An end time already passed gets the plain message. Otherwise the remaining whole minutes
        // are shown: an end 25.5 minutes ahead reads 25 minutes, and in the final minute the text
        // says 0 minutes.
        if (tobeendedtime.isBefore(DateTime.now())) {
            builder.setMessage(getString(R.string.rewardAdInfo) + "\n\nEnjoy!")
                    .setNeutralButton("I Like Ads", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //do nothing
                        }
                    });
        } else {
            Duration timePast = new Duration(DateTime.now(), tobeendedtime);
            builder.setMessage(getString(R.string.rewardAdInfo) + "\n\nYou have " + timePast.getStandardMinutes() + " minutes remaining of Ad Free Experience.\n\nEnjoy! :)")
                    .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //do nothing
                        }
                    });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isVisible) {
                        builder.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Connects the drawer's rewarded-ad row to the dialog and starts loading the first video. The
     * listener requests a new video after a close, a reward, a completion, a click that leaves the
     * app and a failed load.
     */
    public void setupRewardedAds() {
        rewardedAdsOption = (LinearLayout) findViewById(R.id.options_rewarded_ads);

        rewardedAdsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardedAdDialog();
            }
        });

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());

        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("REWARDEDVIDEO", "AD LOADED");
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d("REWARDEDVIDEO", "AD OPENED");
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.d("REWARDEDVIDEO", "AD VIDEO STARTED");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.d("REWARDEDVIDEO", "AD VIDEO CLOSED");
                // After the video closes, a new one is requested and the dialog opens again so
                // another video can be watched.
                rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                        new AdRequest.Builder().build());
                showRewardedAdDialog();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Stores the reward time, then extends the ad-free end by 10 minutes. It extends
                // from the stored end if that is still ahead, so rewards stack, and from now
                // otherwise. Example: an end 4 minutes away becomes 14 minutes away, and an
                // expired end becomes now plus 10. If the stored value cannot be parsed, the end
                // is set to now plus 10.
                Log.d("REWARDEDVIDEO", "REWARDED: " + DateTime.now().toString());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("REWARDEDDATENTIME", DateTime.now().toString());
                editor.apply();
                try {
                    DateTime date = DateTime.now();
                    Log.d("REWARDEDVIDEO", "CURRENT DATENTIME" + DateTime.now().toString());
                    org.joda.time.format.DateTimeFormatter dtf = ISODateTimeFormat.dateTime();
                    DateTime tobeendedDateTime = dtf.parseDateTime(prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "SharedPreference TOBEENDEDDATENTIME" + prefs.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "TOBEENDED DATENTIME" + tobeendedDateTime.toString());
                    if (tobeendedDateTime.isAfter(date)) {
                        Log.d("REWARDEDVIDEO", "TOBEENDEDDATENTIME is greater than CURRENTDATENTIME");
                        editor.putString("TOBEENDEDDATENTIME", tobeendedDateTime.plusMinutes(10).toString());
                    } else {
                        Log.d("REWARDEDVIDEO", "TOBEENDEDDATENTIME is smaller than CURRENTDATENTIME");
                        editor.putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(10).toString());
                    }
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("REWARDEDVIDEO", "Error: " + e.getMessage());
                    editor.putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(10).toString());
                    editor.apply();
                }
                rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                        new AdRequest.Builder().build());

                // The banner container collapses at once, instead of waiting for updateAdLayout on
                // the next resume.
                RelativeLayout.LayoutParams paramsNoAd = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                if(adContainer!=null) {
                    adContainer.setLayoutParams(paramsNoAd);
                }

                // The dialog reopens showing the new remaining time.
                showRewardedAdDialog();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.d("REWARDEDVIDEO", "AD CLICKED");
                rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                        new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d("REWARDEDVIDEO", "AD VIDEO COMPLETED");
                rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                        new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d("REWARDEDVIDEO", "AD FAILED TO LOAD");
                rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                        new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Marks the current page in the drawer, wires every drawer row, then starts the more-apps
     * request. The favorites and disclaimer rows start a new instance of this activity with the
     * matching CAT extra, or only close the drawer when already on that page. Home finishes this
     * screen.
     */
    public void setupDrawerOptions() {
        if (category.equals("favorite")) {
            favoritesOption.setBackgroundColor(Color.parseColor("#33ffffff"));
        }
        if (category.equals("disclaimer")) {
            disclaimerOption.setBackgroundColor(Color.parseColor("#33ffffff"));
        }
        homeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        favoritesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!category.equals("favorite")) {
                    Intent intent = new Intent(CatGridViewActivity.this, CatGridViewActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("CAT", "favorite");
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }
            }
        });
        suggestionOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chooser for a mailto intent, with the app name as subject and a feedback
                // prompt as body.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "Feedback:\n\n");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
        shareOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain-text share intent, started directly without a chooser.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Most Beautiful and Unique collection of 4K Wallpapers. Give your Mobile Device a New Elegant Look. Available on Play Store: https://link.example/app");
                sharingIntent.setType("text/plain");
                startActivity(sharingIntent);
            }
        });

        // The rate row stays visible until SHOWRATINGDIALOG is set false, which happens once any
        // rating is picked.
        rateAppOption.setVisibility(prefs.getBoolean("SHOWRATINGDIALOG", true) ? View.VISIBLE : View.GONE);

        rateAppOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating dialog opens only with an active network and while no rating has been
                // recorded; otherwise only the no-connection toast appears.
                if (isNetworkConnected() && prefs.getBoolean("SHOWRATINGDIALOG", true)) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    ratingDialog = new RatingDialog.Builder(CatGridViewActivity.this)
                            .threshold(5.0F)
                            .feedbackTextColor(R.color.black)
                            .negativeButtonTextColor(R.color.black)
                            .titleTextColor(R.color.black)
                            .positiveButtonTextColor(R.color.black)
                            .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                                @Override
                                public void onRatingSelected(float rating, boolean thresholdCleared) {
                                    // Any rating, high or low, records the flag and hides the row,
                                    // so the dialog cannot be reached again from this row.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("SHOWRATINGDIALOG", false);
                                    editor.apply();
                                    rateAppOption.setVisibility(View.GONE);
                                }
                            })
                            .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                                @Override
                                public void onFormSubmitted(String feedback) {
                                    // The submitted text is posted as the single "feedback" field
                                    // on this activity's queue with TAG, so onDestroy cancels it
                                    // if it is still pending. A failed post is ignored; only
                                    // success shows the thank-you toast.
                                    feedbackRequest = new StringRequest(Request.Method.POST,
                                            "http://backup.example/data/uhdwallpapers/script/user_feedback.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        Toast.makeText(CatGridViewActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                }
                                            }) {
                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("feedback", feedback);
                                            return params;
                                        }
                                    };
                                    feedbackRequest.setShouldCache(false);
                                    feedbackRequest.setTag(TAG);
                                    requestQueue.add(feedbackRequest);
                                }
                            }).build();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ratingDialog.show();
                        }
                    });
                } else {
                    try {
                        Toast.makeText(CatGridViewActivity.this, "Device not connected to Internet", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        disclaimerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!category.equals("disclaimer")) {
                    Intent intent = new Intent(CatGridViewActivity.this, CatGridViewActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("CAT", "disclaimer");
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }
            }
        });
        // Opens SettingsActivity, which is separate from the settings page that CAT "settings"
        // selects in this activity.
        settingsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CatGridViewActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        // Started after all rows are wired, so each screen creation requests the more-apps list
        // once.
        loadMoreApps();
    }

    /**
     * Posts category and sort to apiUrl and appends each returned wallpaper to the shared list.
     * The caller must clear the list first: refreshWallpapers does so, and onCreate starts with an
     * empty one. On error it switches to the next backup address and tries again, up to two times,
     * before showing a snackbar.
     */
    public void loadWallpapers() {
        isLoading = true;
        refreshLayout.setRefreshing(true);
        wallpaperRequest = new StringRequest(Request.Method.POST, apiUrl,
                new Response.Listener<String>() {
                    public void parseWallpapers(String response) {
                        try {
                            JSONArray imgArray = new JSONArray(response);
                            for (int i = 0; i < imgArray.length(); i++) {
                                try {
                                    // Get current json object
                                    JSONObject wallpaper = imgArray.getJSONObject(i);
                                    // Get the current wallpaper (from the feed array) data
                                    if(wallpaper.has("id")) {
                                        // Only "id" is required. A missing "catname" becomes an
                                        // empty string, a missing "viewcount" becomes "1000" and a
                                        // missing "uhd" becomes empty, so {"id":"42"} yields
                                        // WallpaperItem("42","","1000",""). A bad entry is skipped
                                        // on its own. A body that is not a JSON array is caught by
                                        // the outer handler, adds nothing and falls to the empty
                                        // branch.
                                        if (wallpaper.has("catname")) {
                                            if(wallpaper.has("viewcount")) {
                                                if(wallpaper.has("uhd")) {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), wallpaper.getString("catname"), wallpaper.getString("viewcount"), wallpaper.getString("uhd")));
                                                }else {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), wallpaper.getString("catname"), wallpaper.getString("viewcount"), ""));
                                                }
                                            }else {
                                                if(wallpaper.has("uhd")) {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), wallpaper.getString("catname"), "1000", wallpaper.getString("uhd")));
                                                }else {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), wallpaper.getString("catname"), "1000", ""));
                                                }
                                            }
                                        }else {
                                            if(wallpaper.has("viewcount")) {
                                                if(wallpaper.has("uhd")) {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), "", wallpaper.getString("viewcount"), wallpaper.getString("uhd")));
                                                }else {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), "", wallpaper.getString("viewcount"), ""));
                                                }
                                            }else {
                                                if(wallpaper.has("uhd")) {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), "", "1000", wallpaper.getString("uhd")));
                                                }else {
                                                    wallpapers.add(new WallpaperItem(wallpaper.getString("id"), "", "1000", ""));
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A non-empty list rebuilds the layout manager and adapter over the whole
                        // list and names the sort in the header. An empty list only stops the
                        // spinner and leaves the header as it was.
                        if (wallpapers.size() != 0) {
                            try {
                                recyclerView.setLayoutManager(new GridLayoutManager(CatGridViewActivity.this, 2));

                                wallpaperAdapter = new ImageGridAdapter(CatGridViewActivity.this, wallpapers);

                                //Adding adapter to recyclerview
                                recyclerView.setAdapter(wallpaperAdapter);
                                refreshLayout.setRefreshing(false);
                                isLoading = false;

                                updateHeaderTitle();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            refreshLayout.setRefreshing(false);
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        parseWallpapers(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The spinner and isLoading are reset before a retry because
                        // loadWallpapers sets both again on entry.
                        refreshLayout.setRefreshing(false);
                        isLoading = false;
                        // Try the backup servers before reporting the error
                        if (retryCount < 2) {
                            retryCount++;
                            // Trace: the first failure sets retryCount to 1 and uses the first
                            // backup address; the second sets it to 2 and uses the second backup.
                            // The third failure is reported. Retries keep the same category and
                            // sort.
                            switch (retryCount) {
                                case 1:
                                    apiUrl = "http://backup.example/data/uhdwallpapers/script/get_info.php";
                                    break;
                                case 2:
                                    apiUrl = "http://www.backup.example/data/uhdwallpapers/script/get_info.php";
                                    break;
                            }
                            try {
                                loadWallpapers();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only the five listed Volley error types get a snackbar; any other
                            // type ends without a message. Each Retry calls refreshWallpapers,
                            // which goes back to the primary address with a fresh retry budget.
                            if (error instanceof NetworkError) {
                                Snackbar.make(recyclerView, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                refreshWallpapers();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof ServerError) {
                                Snackbar.make(recyclerView, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                refreshWallpapers();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof ParseError) {
                                Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                refreshWallpapers();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof NoConnectionError) {
                                Snackbar.make(recyclerView, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                refreshWallpapers();
                                            }
                                        })
                                        .show();
                            } else if (error instanceof TimeoutError) {
                                Snackbar.make(recyclerView, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG)
                                        .setAction("Retry!", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                refreshWallpapers();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads these form fields when it builds the request body, and sortOrder
                // cannot change during a load because the menu refuses sort changes then.
                Map<String, String> params = new HashMap<>();
                params.put("cat", category);
                params.put("sort", sortOrder);
                return params;
            }
        };
        wallpaperRequest.setShouldCache(false);
        // Tagged so cancelPendingRequests drops it in onDestroy.
        wallpaperRequest.setTag(TAG);
        requestQueue.add(wallpaperRequest);
    }

    /**
     * Maps each sort key to its header label and makes the header visible. A key with no case
     * shows the header with its earlier text.
     */
    public void updateHeaderTitle() {
        sortNameView.setVisibility(View.VISIBLE);
        switch (sortOrder) {
            case "shuffle":
                sortNameView.setText("SHUFFLED");
                break;
            case "random":
                sortNameView.setText("RECOMMENDED");
                break;
            case "old":
                sortNameView.setText("OLDEST");
                break;
            case "latest":
                sortNameView.setText("RECENT");
                break;
            case "todays":
                sortNameView.setText("Todays Hit");
                break;
            case "weekly":
                sortNameView.setText("Weekly Hit");
                break;
            case "monthly":
                sortNameView.setText("Monthly Hit");
                break;
            case "6months":
                sortNameView.setText("Six Months Hit");
                break;
            case "yearly":
                sortNameView.setText("Yearly Hit");
                break;
            case "favorites":
                sortNameView.setText("Most Favorited");
                break;
            case "views":
                sortNameView.setText("Most Viewed");
                break;
            case "downloads":
                sortNameView.setText("Most Downloaded");
                break;
        }
    }

    /**
     * retryCount and apiUrl are reset before the isLoading check, so they are reset even when the
     * call is refused. When idle, it reports all rows removed before clearing the list, because
     * the notice needs the old size, then loads again. When busy, it only stops the spinner.
     */
    public void refreshWallpapers() {
        retryCount = 0;
        apiUrl = "http://primary.example/script/get_info.php";
        if (!isLoading) {
            if (wallpapers.size() != 0) {
                wallpaperAdapter.notifyItemRangeRemoved(0, wallpapers.size());
            }
            // Set here as well as in loadWallpapers, so a second refresh arriving before the
            // request starts is refused.
            isLoading = true;
            wallpapers.clear();
            loadWallpapers();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Order matters. The eligibility check seeds showInterstitial for the next back press, the
     * Mobile Ads SDK is initialized before the AdMob interstitials are built, and loadAds runs
     * last because it uses all three ad objects.
     */
    public void initInterstitialAds() {
        checkInterstitialEligibility();
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // The backup interstitial is built on the application context; the primary one uses this
        // activity.
        backupInterstitialAd = new InterstitialAd(getApplicationContext());
        backupInterstitialAd.setAdUnitId("YOUR_BACKUP_INTERSTITIAL_AD_UNIT_ID");
        loadAds();
    }

    /**
     * The "npa" extra set to "1" asks AdMob for non-personalized ads. loadAds attaches it when
     * consent is non-personalized or unknown.
     */
    public Bundle createNpaExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }
}
