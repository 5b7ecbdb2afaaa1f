/*
 * Runs the app's main screen: a drawer of options, a three-page fragment pager, a banner ad area,
 * and a rewarded video that buys ad-free time. onCreate wires the views, asks the consent SDK for
 * the ad consent state, builds the pager and registers daily and weekly notification alarms. The
 * consent result calls loadAds, which starts a polling loop that shows a banner once the
 * application's AdLoader reports one loaded. Ad timing is kept in SharedPreferences as ISO
 * timestamps; TOBEENDEDDATENTIME marks the end of ad-free time, is read by updateAdLayout and
 * showRewardedDialog, and is pushed forward by onRewarded. The resumed flag, set in onResume and
 * cleared in onPause and onDestroy, gates dialogs, banner display and the delayed version check
 * that runs on background threads.
 */
package com.quasavia.uhdwallpaper.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.adapters.CategoryAdapter;
import com.quasavia.uhdwallpaper.application.AdLoader;
import com.quasavia.uhdwallpaper.broadcastReceiver.Notification_Receiver;
import com.quasavia.uhdwallpaper.broadcastReceiver.Weekly_Notification_Receiver;
import com.quasavia.uhdwallpaper.fragment.CategoriesFragment;
import com.quasavia.uhdwallpaper.fragment.GalleryFragment;
import com.quasavia.uhdwallpaper.fragment.TrendingFragment;
import com.quasavia.uhdwallpaper.models.Category;
import com.quasavia.uhdwallpaper.network.VolleySingleton;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    ViewPager viewPager;
    SharedPreferences preferences;
    /**
     * Drawer entries. Each gets its click handler in setupOptionClicks, and rateOption is also
     * shown or hidden by the rating flow through SHOWRATINGDIALOG.
     */
    LinearLayout homeOption, favoritesOption, suggestionOption, shareOption, disclaimerOption, settingsOption, rateOption;
    LinearLayout rewardedAdsOption;

    ArrayList<Category> moreApps;
    CategoryAdapter moreAppsAdapter;
    RecyclerView moreAppsRecyclerView;

    /**
     * Thread that waits before the version check. initViews may replace it with a new thread while
     * the activity is not resumed.
     */
    Thread delayThread;
    /**
     * Double-back exit flag: 1 after the first back press on page 0, reset to 0 by a background
     * thread 3 s later.
     */
    int backPressedOnce = 0;
    /**
     * Last ver_code received from the server. It stays 0 until a response carries one, and a later
     * response without ver_code keeps the earlier value.
     */
    int remoteVersionCode = 0;
    /**
     * imp_update text from the server. Any value containing yes, in any letter case, makes the
     * update dialog mandatory.
     */
    String importantUpdate = "no";
    /**
     * True while the activity is in the foreground. The delay thread, the ad poller and the dialog
     * runnables read it, so nothing is shown on a paused activity.
     */
    boolean resumed = true;

    StringRequest versionRequest, feedbackRequest;
    /**
     * Handler that runs the ad poll. It is replaced on each scheduleAdCheck call and cleared in
     * onPause and onDestroy.
     */
    Handler handler;
    Runnable adCheckRunnable;
    /**
     * adCheckCount counts one-second polls before a forced banner reload. It is not reset when a
     * banner shows, so a later poll cycle resumes from where it stopped. The two elapsed-seconds
     * fields are refreshed by computeAdTimes and keep their old values when parsing fails.
     */
    int adCheckCount = 1, secondsSinceSaved = 0, secondsSinceAdReload = 0;
    /**
     * The Volley tag that cancelRequests uses.
     */
    private static String requestTag = "MainActivity";

    /**
     * Application object cast to AdLoader. It holds the banner, and this activity only asks it to
     * load, show or remove one.
     */
    AdLoader adLoader;
    RelativeLayout adContainer;

    /**
     * Last rating dialog built, either the automatic one or the one from the drawer.
     * dismissRatingDialog closes it on pause and destroy.
     */
    RatingDialog ratingDialog;
    /**
     * Activity-owned Volley queue for the version and feedback requests. It is stopped in
     * onDestroy.
     */
    RequestQueue requestQueue;

    /**
     * Assigned in setupRewardedAds during initViews, which onDestroy relies on when it calls
     * destroy.
     */
    private RewardedVideoAd mRewardedVideoAd;

    //Consent Form
    String TAG = "CONSENTFORM";

    /**
     * Consent Form Method
     */
    private void requestConsentStatus() {
        // Publisher ID sent with the consent update request. The returned status decides between
        // personalized and non-personalized ads.
        String publisherId = "pub-0000000000000000";

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Each branch of the listener ends in setPersonalizedAds or setNonPersonalizedAds, and
        // those are what call loadAds. The UNKNOWN case for users in or possibly in the EEA hands
        // this choice to the consent form instead.
        consentInformation.requestConsentInfoUpdate(new String[]{publisherId}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                switch (consentStatus) {
                    case PERSONALIZED:
                        Log.d(TAG, "Showing Personalized ads");
                        setPersonalizedAds();
                        break;
                    case NON_PERSONALIZED:
                        Log.d(TAG, "Showing Non-Personalized ads");
                        setNonPersonalizedAds();
                        break;
                    // UNKNOWN means no choice has been recorded. Only users the SDK places in or
                    // possibly in the EEA see the form; all others get personalized ads directly.
                    case UNKNOWN:
                        Log.d(TAG, "Requesting Consent");
                        if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                        } else {
                            setPersonalizedAds();
                        }
                        break;
                }

            }

            // Nothing is set here and loadAds is not called. The poll started by onResume still
            // runs, and it forces a banner load after its retries.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.

            }
        });

    }

    /**
     * Held in a field because showLoadedConsentForm, which runs from the load callback, reads it.
     */
    ConsentForm consentForm;

    /**
     * Loads the consent form; it is shown once loaded.
     */
    private void showConsentForm() {
        // Stays null if the URL text fails to parse. The builder is still called with it.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://api.example/privacypolicy.html");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // The form offers only the personalized and non-personalized choices. It is shown from
        // onConsentFormLoaded once load finishes, not by this method directly.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d(TAG, "Requesting Consent: onConsentFormLoaded");
                        showLoadedConsentForm();

                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was opened.
                        Log.d(TAG, "Requesting Consent: onConsentFormOpened");

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        Log.d(TAG, "Requesting Consent: onConsentFormClosed");

                        // When the user prefers ad-free, nothing is set and loadAds is not called
                        // from this path.
                        if (userPrefersAdFree) {
                            Log.d(TAG, "Requesting Consent: User prefers AdFree");

                        } else {
                            Log.d(TAG, "Requesting Consent: Requesting consent again");

                            // A form closed with UNKNOWN status falls back to non-personalized
                            // ads, so ads still load after the form.
                            switch (consentStatus) {
                                case UNKNOWN:
                                    setNonPersonalizedAds();
                                    break;
                                case NON_PERSONALIZED:
                                    setNonPersonalizedAds();

                                    break;
                                case PERSONALIZED:
                                    setPersonalizedAds();

                                    break;
                            }
                        }
                    }

                    // A form error also takes the non-personalized path, which still leads into
                    // loadAds.
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.d(TAG, "Requesting Consent: onConsentFormError. Error - " + errorDescription);
                        setNonPersonalizedAds();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        consentForm.load();
    }

    /**
     * Stores the status with the consent SDK so later requestConsentStatus calls return
     * PERSONALIZED. It then switches the AdLoader to personalized mode before loadAds starts
     * loading and polling.
     */
    private void setPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        adLoader.enablePersonalizedAds();
        loadAds();
    }

    /**
     * Same steps as setPersonalizedAds, for the non-personalized mode.
     */
    private void setNonPersonalizedAds() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        adLoader.enableNonPersonalizedAds();
        loadAds();
    }


    /**
     * The first null check only logs; show runs only when a form is present.
     */
    private void showLoadedConsentForm() {
        if (consentForm == null) {
            Log.d(TAG, "Consent form is null");
        }
        if (consentForm != null) {
            Log.d(TAG, "Showing consent form");
            // Show the consent form.
            consentForm.show();
        } else {
            // Consent form was null.
            Log.d(TAG, "Not Showing consent form");
        }
    }

    /**
     * Returns ISO 8601 text from Joda. computeAdTimes parses it back with the same ISO parser to
     * get the current instant.
     */
    private String currentDateTimeString() {
        return DateTime.now().toString();
    }

    /**
     * Counts the network as present when an active NetworkInfo exists; its connected state is not
     * read. A missing ConnectivityManager or a thrown exception gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isAvailable = false;
        if (connectivityManager != null) {
            try {
                if (connectivityManager.getActiveNetworkInfo() != null) {
                    // Network is present
                    isAvailable = true;
                }
            } catch (Exception e) {
                // Treated as no network
            }
        }

        return isAvailable;
    }


    /**
     * Asks Play services to install or update the security provider. Each failure is caught and
     * logged or dropped, so onCreate continues either way.
     */
    private void initPlayServices(Activity activity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), activity, 0);

        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloads a banner only when none is loaded, more than 120 s have passed since SAVEDDATENTIME,
     * and more than 30 s since ADRELOADEDDATENTIME. For example, 150 s and 40 s load a banner,
     * while 150 s and 20 s do not. A missing key parses as the fixed past default, so that gap is
     * large. Polling starts in every case.
     */
    public void loadAds() {
        computeAdTimes();
        // Both fields are read again here because consent callbacks reach loadAds. onCreate also
        // sets them before requestConsentStatus.
        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adLoader = (AdLoader) getApplication();
        if (!adLoader.isBannerLoaded() && secondsSinceSaved > 120 && secondsSinceAdReload > 30)
            adLoader.loadBanner(adContainer);
        scheduleAdCheck();
    }

    /**
     * Polls the application's AdLoader until an ad is ready, then shows it on the main thread if
     * the activity is resumed. Each call clears the checks pending on the old handler and replaces
     * the field with a new Handler bound to the calling thread's Looper, so it must be called on a
     * thread that has one, as onResume does. The first check runs synchronously before this method
     * returns.
     */
    public void scheduleAdCheck() {
        // Drops any poll still queued on the old handler, so two poll loops never run at the same
        // time.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        adCheckRunnable = new Runnable() {
            public void run() {
                try {
                    // Display is posted to the main Looper. The posted code also clears the
                    // pending polls on the current handler, which ends the loop.
                    if (adLoader.isBannerLoaded()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) {
                                    adLoader.showBanner(adContainer);
                                }
                                handler.removeCallbacksAndMessages(null);
                            }
                        });
                        // After a banner is shown, another load starts if the timing gates pass,
                        // so a fresh banner can be ready later. This branch posts no further poll.
                        computeAdTimes();
                        if (secondsSinceSaved > 120 && secondsSinceAdReload > 30)
                            adLoader.loadBanner(adContainer);
                    } else {
                        // When no banner is loaded, the check runs again every 1 s. Counting from
                        // 1, fifteen such waits run; on the sixteenth check loadBanner is forced,
                        // the count returns to 1, and the next check comes 3 s later.
                        if (adCheckCount < 16) {
                            adCheckCount++;
                            handler.postDelayed(adCheckRunnable, 1000);
                        } else {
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
        // The first check runs now on the calling thread. Later checks come from postDelayed on
        // the handler.
        adCheckRunnable.run();
    }

    /**
     * Fills secondsSinceSaved and secondsSinceAdReload from two stored ISO timestamps. A missing
     * key yields the fixed past default. A parse failure leaves the old field value, which starts
     * at 0 and so keeps loadAds from reloading. A stored stamp in the future gives a negative
     * count, which also fails the gates.
     */
    public void computeAdTimes() {
        DateTimeFormatter parser = ISODateTimeFormat.dateTime();
        DateTime dateTimeSaved = null, dateTimeAdReload = null, dateTimeNow = null;
        try {
            dateTimeSaved = parser.parseDateTime(preferences.getString("SAVEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
            dateTimeAdReload = parser.parseDateTime(preferences.getString("ADRELOADEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dateTimeNow = parser.parseDateTime(currentDateTimeString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dateTimeNow != null && dateTimeSaved != null) {
            try {
                // Example: a save made 2 min 5 s ago gives 125, which passes the 120 s gate in
                // loadAds.
                secondsSinceSaved = (int) new Duration(dateTimeSaved, dateTimeNow).getStandardSeconds();
            } catch (Exception e) {
                secondsSinceSaved = 0;
            }
        }
        if (dateTimeNow != null && dateTimeAdReload != null) {
            try {
                secondsSinceAdReload = (int) new Duration(dateTimeAdReload, dateTimeNow).getStandardSeconds();
            } catch (Exception e) {
                secondsSinceAdReload = 0;
            }
        }
    }

    /**
     * Registers a daily alarm at 20:30 and a weekly one at 21:15, both local time. Request codes
     * 100 and 200 keep the two PendingIntents apart. FLAG_UPDATE_CURRENT with the same code makes
     * each onCreate call replace the earlier alarm instead of adding one.
     */
    public void scheduleNotifications() {
        //Daily Notifications
        Intent alarm = new Intent(getApplicationContext(), Notification_Receiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager dailyAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar dailyStartTime = Calendar.getInstance();
        // Example: at 19:00 the first alarm is today at 20:30. At 21:00 today's time has passed,
        // so the else branch starts the alarm at 20:30 tomorrow.
        dailyStartTime.set(Calendar.HOUR_OF_DAY, 20);
        dailyStartTime.set(Calendar.MINUTE, 30);
        dailyStartTime.set(Calendar.SECOND, 0);
        if (dailyAlarmManager != null) {
            // A start time already past today moves one day ahead, so the alarm does not fire at
            // once for a past time. Below API 19 the alarm repeats exactly; from 19 on it is
            // inexact and may be batched. RTC alarms do not wake the device.
            if (dailyStartTime.after(Calendar.getInstance())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    dailyAlarmManager.setRepeating(AlarmManager.RTC, dailyStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    dailyAlarmManager.setInexactRepeating(AlarmManager.RTC, dailyStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    dailyAlarmManager.setRepeating(AlarmManager.RTC, dailyStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    dailyAlarmManager.setInexactRepeating(AlarmManager.RTC, dailyStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
                // DAILYALARMMANAGER is written only on this path, when today's 20:30 had already
                // passed. WEEKLYALARMMANAGER below is written whenever the alarm manager exists.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("DAILYALARMMANAGER", true);
                editor.apply();
            }

        }

        //Weekly Notifications
        Intent weeklyAlarm = new Intent(getApplicationContext(), Weekly_Notification_Receiver.class);
        PendingIntent weeklyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 200, weeklyAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager weeklyAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar weeklyStartTime = Calendar.getInstance();
        // Setting DAY_OF_WEEK stays within the current week, which can land before today. The
        // after check below then pushes the start one week ahead.
        weeklyStartTime.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        weeklyStartTime.set(Calendar.HOUR_OF_DAY, 21);
        weeklyStartTime.set(Calendar.MINUTE, 15);
        weeklyStartTime.set(Calendar.SECOND, 0);
        if (weeklyAlarmManager != null) {
            // Example: on a Saturday at 22:00 the computed start has passed, so the first weekly
            // alarm is the next Saturday at 21:15.
            if (weeklyStartTime.after(Calendar.getInstance())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    weeklyAlarmManager.setRepeating(AlarmManager.RTC, weeklyStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    weeklyAlarmManager.setInexactRepeating(AlarmManager.RTC, weeklyStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
            } else {
                // Already past this week, start next week on the same day
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    weeklyAlarmManager.setRepeating(AlarmManager.RTC, weeklyStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    weeklyAlarmManager.setInexactRepeating(AlarmManager.RTC, weeklyStartTime.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("WEEKLYALARMMANAGER", true);
            editor.apply();
        }

    }

    /**
     * Back closes the drawer first, then returns the pager to page 0. Only on page 0 does it need
     * two presses within 3 s to exit. Because setupViewPager opens on page 1, the first back press
     * there moves to page 0 instead of showing the toast.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else {
                if (backPressedOnce == 1) {
                    /*
                     * If we are going to exit, we need to remove the INTERSTITIAL AD call preference
                     */
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("INTERSTITIALAD", 0);
                    editor.apply();
                    super.onBackPressed();

                } else {
                    try {
                        Toast.makeText(MainActivity.this, "Tap again to exit!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Arms the exit. The thread below clears it after 3 s, so a second press later
                    // than that shows the toast again.
                    backPressedOnce = 1;
                    Thread backPressResetThread = new Thread() {
                        public void run() {
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                backPressedOnce = 0;
                            }
                        }
                    };
                    backPressResetThread.start();
                }
            }
        }
    }

    /**
     * Order matters. initViews sets preferences and mRewardedVideoAd. adLoader and adContainer are
     * assigned before requestConsentStatus because its callbacks reach setPersonalizedAds or
     * setNonPersonalizedAds, which use adLoader. updateAdLayout runs last to size the banner area
     * from the stored ad-free time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fixed to portrait, so rotating the device does not change the layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Own queue for the tagged version and feedback requests. loadMoreApps uses
        // VolleySingleton instead.
        requestQueue = Volley.newRequestQueue(MainActivity.this);
        initPlayServices(MainActivity.this);
        initViews();
        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        adLoader = (AdLoader) getApplication();
        requestConsentStatus();
        setupViewPager();
        scheduleNotifications();
        updateAdLayout();
    }

    /**
     * Cancels only requests tagged with requestTag, which are the version check and feedback, and
     * stops this activity's own queue. The more-apps request goes through VolleySingleton untagged
     * and is not cancelled here.
     */
    @Override
    protected void onDestroy() {
        // Cleared first, so background threads and pending dialog runnables see the activity as
        // gone.
        resumed = false;
        dismissRatingDialog();
        cancelRequests();
        requestQueue.stop();
        mRewardedVideoAd.destroy(this);
        adLoader.removeBanner(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Stops banner display and polling while the activity is in the background; onResume restores
     * both. The rating dialog is dismissed here, and showRatingDialog may build a new one on
     * resume.
     */
    @Override
    protected void onPause() {
        resumed = false;
        dismissRatingDialog();
        adLoader.removeBanner(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Syncs the drawer toggle icon with the drawer state after restore. drawerToggle comes from
     * initViews.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Rereads ad-free time to set the banner height, restarts the ad poll on the main thread's
     * Looper, and may build a rating dialog on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateAdLayout();
        scheduleAdCheck();
        showRatingDialog();

    }

    /**
     * Sets preferences, which most later methods read, so onCreate must call this before anything
     * that touches them. At the end it subscribes to or unsubscribes from the ENABLED messaging
     * topic. It subscribes when MAINNOTIFICATION is true or absent, and unsubscribes when that
     * flag is false.
     */
    public void initViews() {
        // Set before the delay thread starts, since that thread reads it.
        resumed = true;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("4K WALLPAPERS");
        // Every preference key in this activity lives in the private WALL file.
        preferences = getSharedPreferences("WALL", MODE_PRIVATE);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_drawer);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        //Set Drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        //Setup Drawer Options
        homeOption = (LinearLayout) findViewById(R.id.options_home);
        favoritesOption = (LinearLayout) findViewById(R.id.options_favorites);
        suggestionOption = (LinearLayout) findViewById(R.id.options_suggestion);
        shareOption = (LinearLayout) findViewById(R.id.options_share_app);
        rateOption = (LinearLayout) findViewById(R.id.options_rate_app);
        disclaimerOption = (LinearLayout) findViewById(R.id.options_disclaimer);
        settingsOption = (LinearLayout) findViewById(R.id.options_settings);

        // setupOptionClicks also starts loadMoreApps, and setupRewardedAds begins loading the
        // first rewarded video.
        setupOptionClicks();
        setupRewardedAds();

        //Check App Version after 4 Seconds
        try {
            // The wait runs on its own thread so the 4 s delay does not block the UI;
            // checkAppVersion only queues a request. The check runs only if the activity is
            // resumed when the wait ends; otherwise the wait starts again on a new thread, until
            // the activity is destroyed.
            delayThread = new Thread() {
                public void run() {
                    try {
                        sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (resumed)
                                checkAppVersion();
                            else if (!isDestroyed()) {
                                delayThread = new Thread(this);
                                delayThread.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            delayThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Notification Subscriptions
        if (preferences.getBoolean("MAINNOTIFICATION", true))
            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");
        else FirebaseMessaging.getInstance().unsubscribeFromTopic("ENABLED");

    }

    /**
     * Hides the banner area by giving it height 0 while at least one whole minute of ad-free time
     * remains; otherwise the area wraps its content. Example: an end 10 min 30 s away gives 10 and
     * hides it, and an end 40 s away gives 0 and shows it. A past or missing end gives zero or a
     * negative count and shows it.
     */
    public void updateAdLayout() {
        DateTimeFormatter parser = ISODateTimeFormat.dateTime();
        DateTime tobeEndedDateTime = parser.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
        String hide_ad = "no";
        DateTime date_time_now = DateTime.now();
        Duration duration = new Duration(date_time_now, tobeEndedDateTime);
        if (duration.getStandardMinutes() > 0) hide_ad = "yes";
        RelativeLayout.LayoutParams params;
        if (hide_ad.toLowerCase().contains("yes")) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            // adContainer is null only if findViewById found no view; in that case nothing is
            // resized.
            if (adContainer != null)
                adContainer.setLayoutParams(params);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (adContainer != null)
                adContainer.setLayoutParams(params);
        }
    }

    /**
     * Builds one dialog whose text depends on the remaining ad-free time. It is shown on the UI
     * thread only while resumed. The dialog cannot be cancelled, so one of its buttons must close
     * it.
     */
    public void showRewardedDialog() {
        AlertDialog.Builder alertBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertBuilder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            alertBuilder = new AlertDialog.Builder(MainActivity.this);
        }
        alertBuilder.setTitle("\ud83e\udd47 Rewarded Ad \ud83e\udd47").setCancelable(false);
        alertBuilder.setPositiveButton("Watch an Video", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no video loaded, a toast explains the delay and the same builder is shown
                // again, so the user can retry once a load finishes.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (resumed) {
                                    Toast.makeText(MainActivity.this, "Looks Empty Right Now. Try Again in few Seconds.", Toast.LENGTH_SHORT).show();
                                    alertBuilder.create().show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        });
        DateTimeFormatter parser = ISODateTimeFormat.dateTime();
        long minutes = 0;
        // If the end time is past or missing, no ad-free time is left and the message has no
        // minutes. Otherwise the whole minutes remaining are shown; for example, 25 min 40 s shows
        // 25.
        if (parser.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30")).isBefore(DateTime.now())) {
            alertBuilder.setMessage(getString(R.string.rewardAdInfo) + "\n\nEnjoy!")
                    .setNeutralButton("I Like Ads", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            Duration duration = new Duration(DateTime.now(), parser.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30")));
            minutes = duration.getStandardMinutes();
            alertBuilder.setMessage(getString(R.string.rewardAdInfo) + "\n\nYou have " + minutes + " minutes remaining of Ad Free Experience.\n\nEnjoy! :)")
                    .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
        // The runOnUiThread wrapper and the resumed check keep a call from any thread from showing
        // a dialog on a paused activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (resumed)
                        alertBuilder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Wires the drawer entry to showRewardedDialog and starts the first rewarded load. A new load
     * is started after each of these events: a failed load, a reward, a close, leaving the app,
     * and completion. That way isLoaded can become true again for the next tap.
     */
    public void setupRewardedAds() {
        rewardedAdsOption = (LinearLayout) findViewById(R.id.options_rewarded_ads);
        rewardedAdsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardedDialog();
            }
        });
        // MobileAds returns its rewarded video instance for this context. It is destroyed in
        // onDestroy.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        AdRequest request = new AdRequest.Builder()
                .build();
        mRewardedVideoAd.loadAd(adUnitId, request);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("REWARDEDVIDEO", "AD LOADED");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d("REWARDEDVIDEO", "AD FAILED TO LOAD");
                //Load next ad
                String adUnitId = "ca-app-pub-0000000000000000/0000000000";
                AdRequest request = new AdRequest.Builder()
                        .build();
                mRewardedVideoAd.loadAd(adUnitId, request);
            }

            // Adds 10 minutes of ad-free time. The extension counts from the current end if that
            // end is still ahead, and from now otherwise. Example: an end 5 min ahead becomes 15
            // min ahead, and an end 2 h in the past becomes now plus 10 min. Any exception also
            // falls back to now plus 10 min.
            @Override
            public void onRewarded(RewardItem rewardItem) {
                Log.d("REWARDEDVIDEO", "REWARDED: " + DateTime.now().toString());
                //Save preference
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("REWARDEDDATENTIME", DateTime.now().toString());
                editor.apply();
                //Compute New Ended Time and Save
                try {
                    DateTime dateTimeNow;
                    dateTimeNow = DateTime.now();
                    Log.d("REWARDEDVIDEO", "CURRENT DATENTIME" + DateTime.now().toString());
                    DateTimeFormatter parser = ISODateTimeFormat.dateTime();
                    DateTime tobeEndDatetime = parser.parseDateTime(preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "SharedPreference TOBEENDEDDATENTIME" + preferences.getString("TOBEENDEDDATENTIME", "1994-12-31T18:20:55.445+05:30"));
                    Log.d("REWARDEDVIDEO", "TOBEENDED DATENTIME" + tobeEndDatetime.toString());

                    if (tobeEndDatetime.isAfter(dateTimeNow)) {
                        Log.d("REWARDEDVIDEO", "TOBEENDEDDATENTIME is greater than CURRENTDATENTIME");
                        editor.putString("TOBEENDEDDATENTIME", tobeEndDatetime.plusMinutes(10).toString());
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
                //Load next ad
                String adUnitId = "ca-app-pub-0000000000000000/0000000000";
                AdRequest request = new AdRequest.Builder()
                        .build();
                mRewardedVideoAd.loadAd(adUnitId, request);
                //Hide Ads
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                // Hides the banner area right away instead of waiting for updateAdLayout on the
                // next resume, then shows the dialog with the new remaining minutes.
                if (adContainer != null)
                    adContainer.setLayoutParams(params);
                //Show Dialog
                showRewardedDialog();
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
                //Load next ad
                String adUnitId = "ca-app-pub-0000000000000000/0000000000";
                AdRequest request = new AdRequest.Builder()
                        .build();
                mRewardedVideoAd.loadAd(adUnitId, request);

                showRewardedDialog();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.d("REWARDEDVIDEO", "AD CLICKED");
                //Load next ad
                String adUnitId = "ca-app-pub-0000000000000000/0000000000";
                AdRequest request = new AdRequest.Builder()
                        .build();
                mRewardedVideoAd.loadAd(adUnitId, request);
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d("REWARDEDVIDEO", "AD VIDEO COMPLETED");
                //Load next ad
                String adUnitId = "ca-app-pub-0000000000000000/0000000000";
                AdRequest request = new AdRequest.Builder()
                        .build();
                mRewardedVideoAd.loadAd(adUnitId, request);
            }
        });
    }

    /**
     * Posts to the version endpoint with no parameters. The reply must be a JSON array whose first
     * object may hold ver_code and imp_update. A newer remote code shows an update dialog unless
     * that version was skipped. Any parse error, such as a non-numeric ver_code, is caught and
     * nothing is shown. The method throws only if this app's own package info is missing.
     */
    public void checkAppVersion() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        // Made final so the response listener can compare against it.
        final int versionCode = packageInfo.versionCode;
        versionRequest = new StringRequest(StringRequest.Method.POST, "http://api.example/script/checkVersion.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response is ignored while the activity is paused.
                if (resumed) {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        if (jsonObject.has("ver_code")) {
                            remoteVersionCode = Integer.valueOf(jsonObject.getString("ver_code"));
                        }
                        if (jsonObject.has("imp_update")) {
                            importantUpdate = jsonObject.getString("imp_update");
                        }
                        if (remoteVersionCode > versionCode) {
                            // Skip stores the remote version number itself as a key with value 1.
                            // Example: with local 12 and remote 14, key 14 is absent the first
                            // time, so the dialog shows. After Skip it stays hidden, but a remote
                            // 15 shows it again.
                            if (preferences.getInt(remoteVersionCode + "", 0) == 0) {
                                AlertDialog.Builder alertBuilder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    alertBuilder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
                                } else {
                                    alertBuilder = new AlertDialog.Builder(MainActivity.this);
                                }
                                // The optional update offers Update, Later and Skip. The mandatory
                                // branch below cannot be cancelled and has no Skip button.
                                if (!importantUpdate.toLowerCase().contains("yes")) {
                                    alertBuilder.setTitle("\u2728 Attention! \u2728")
                                            .setMessage("Developer has rolled out an update for this App! This update might have new features and bug fixes to improve user experience! Don't forget to update this app to make the best use of it! \n\nThank You! :)")
                                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                                    // Tries the Play Store app first. If no activity
                                                    // handles the market scheme, it opens the store page
                                                    // in a browser instead.
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                    } catch (android.content.ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    editor.putInt(remoteVersionCode + "", 1);
                                                    editor.apply();
                                                }
                                            });
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                alertBuilder.create().show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                } else {
                                    // Not cancelable, so back or an outside tap cannot dismiss it;
                                    // only Later closes it without opening the store.
                                    alertBuilder.setCancelable(false);
                                    alertBuilder.setTitle("\u2728 ATTENTION! IMPORTANT UPDATE! \u2728")
                                            .setMessage("Developer has rolled out an update for this App! This update might have new features and bug fixes to improve user experience! Don't forget to update this app to make the best use of it! \n\nThank You! :)")
                                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                    } catch (android.content.ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                alertBuilder.create().show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                }


                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        // No cache, so each check reaches the server.
        versionRequest.setShouldCache(false);
        versionRequest.setTag(requestTag);
        requestQueue.add(versionRequest);
    }

    /**
     * Matches the drawer's rate entry to SHOWRATINGDIALOG. When online and still allowed, it
     * builds and shows the automatic rating dialog. Selecting any rating clears the flag and hides
     * the entry, so later resumes stop building the dialog.
     */
    public void showRatingDialog() {
        if (!preferences.getBoolean("SHOWRATINGDIALOG", true)) {
            rateOption.setVisibility(View.GONE);
        } else {
            rateOption.setVisibility(View.VISIBLE);
        }
        if (isNetworkAvailable() && preferences.getBoolean("SHOWRATINGDIALOG", true)) {
            ratingDialog = new RatingDialog.Builder(MainActivity.this)
                    .threshold(3.0F)
                    .session(9)
                    .negativeButtonTextColor(R.color.black)
                    .titleTextColor(R.color.black)
                    .positiveButtonTextColor(R.color.black)
                    .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                        @Override
                        public void onRatingSelected(float rating, boolean thresholdCleared) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("SHOWRATINGDIALOG", false);
                            editor.apply();
                            rateOption.setVisibility(View.GONE);
                        }
                    })
                    .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(final String feedback) {
                            // Feedback is queued from a fresh thread. The request carries the
                            // requestTag tag, so onDestroy cancels it if it is still pending.
                            Thread feedbackThread = new Thread() {
                                @Override
                                public void run() {
                                    feedbackRequest = new StringRequest(StringRequest.Method.POST, "http://backup.example/data/uhdwallpapers/script/user_feedback.php", new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                Toast.makeText(MainActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    }) {
                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> parameters = new HashMap<>();
                                            parameters.put("feedback", feedback);
                                            return parameters;
                                        }
                                    };
                                    feedbackRequest.setShouldCache(false);
                                    feedbackRequest.setTag(requestTag);
                                    requestQueue.add(feedbackRequest);
                                }
                            };
                            feedbackThread.start();
                        }
                    })
                    .build();
            // show is wrapped in try, so a failure while showing is only logged.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ratingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    /**
     * Home only closes the drawer, since the main screen is already shown. Favorites and
     * disclaimer both open CatGridViewActivity, each with a different CAT extra. The method ends
     * by starting loadMoreApps for the drawer's list.
     */
    public void setupOptionClicks() {
        // Home is highlighted as the current screen.
        homeOption.setBackgroundColor(Color.parseColor("#33ffffff"));
        homeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });
        favoritesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent favoritesIntent = new Intent(MainActivity.this, CatGridViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("CAT", "favorite");
                favoritesIntent.putExtras(extras);
                startActivity(favoritesIntent);
            }
        });
        suggestionOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@app.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Feedback:\n\n");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        shareOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Most Beautiful and Unique collection of 4K Wallpapers. Give your Mobile Device a New Elegant Look. Available on Play Store: https://link.example/app");
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });
        // Manual rating path. Unlike the automatic dialog, it uses threshold 5 and sets no session
        // count. When offline, it shows a dialog with a Settings shortcut instead.
        rateOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    ratingDialog = new RatingDialog.Builder(MainActivity.this)
                            .threshold(5.0F)
                            .feedbackTextColor(R.color.black)
                            .negativeButtonTextColor(R.color.black)
                            .titleTextColor(R.color.black)
                            .positiveButtonTextColor(R.color.black)
                            .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                                @Override
                                public void onRatingSelected(float rating, boolean thresholdCleared) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Choosing a rating here also stops the automatic dialog and
                                    // hides this entry.
                                    editor.putBoolean("SHOWRATINGDIALOG", false);
                                    editor.apply();
                                    rateOption.setVisibility(View.GONE);
                                }
                            })
                            .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                                @Override
                                public void onFormSubmitted(final String feedback) {
                                    Thread feedbackThread = new Thread() {
                                        @Override
                                        public void run() {
                                            feedbackRequest = new StringRequest(StringRequest.Method.POST, "http://www.backup.example/data/uhdwallpapers/script/user_feedback.php", new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        Toast.makeText(MainActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                }
                                            }) {
                                                @Override
                                                protected Map<String, String> getParams() {
                                                    Map<String, String> parameters = new HashMap<>();
                                                    parameters.put("feedback", feedback);
                                                    return parameters;
                                                }
                                            };
                                            feedbackRequest.setShouldCache(false);
                                            feedbackRequest.setTag(requestTag);
                                            requestQueue.add(feedbackRequest);
                                        }
                                    };
                                    feedbackThread.start();
                                }
                            })
                            .build();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ratingDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("No Internet Connection!");
                    builder.setMessage("Application cannot load due to no Internet Connection");
                    builder.setCancelable(true);
                    builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                builder.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        });
        disclaimerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent disclaimerIntent = new Intent(MainActivity.this, CatGridViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("CAT", "disclaimer");
                disclaimerIntent.putExtras(extras);
                startActivity(disclaimerIntent);
            }
        });
        settingsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
        loadMoreApps();
    }

    /**
     * Builds the three-page pager when a network is present. Offline, it shows a non-cancelable
     * dialog whose Retry and Settings buttons call this method again. Checking repeats until a
     * network is found or Exit finishes the activity.
     */
    public void setupViewPager() {
        if (isNetworkAvailable()) {
            FragmentPagerItemAdapter pagerItemAdapter = new FragmentPagerItemAdapter(
                    getSupportFragmentManager(), FragmentPagerItems.with(this)
                    .add(R.string.categories_fragment, CategoriesFragment.class)
                    .add(R.string.gallery_fragment, GalleryFragment.class)
                    .add(R.string.trending_fragment, TrendingFragment.class)
                    .create());
            viewPager.setAdapter(pagerItemAdapter);
            // A limit of 4 is more than the three pages, so every fragment stays alive once
            // created.
            viewPager.setOffscreenPageLimit(4);
            // Opens on the middle page, which gets the home icon. Back from here goes to page 0.
            viewPager.setCurrentItem(1);
            final SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
            final LayoutInflater inflater = LayoutInflater.from(this);
            final Resources resources = getResources();
            viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
                @Override
                public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                    ImageView icon = (ImageView) inflater.inflate(R.layout.custom_tab_icon1, container, false);
                    // Icons follow page order. A fourth page without a case here would throw.
                    switch (position) {
                        case 0:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_category));
                            break;
                        case 1:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_home));
                            break;
                        case 2:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_fire));
                            break;
                        default:
                            throw new IllegalStateException("Invalid position: " + position);
                    }
                    return icon;
                }
            });
            viewPagerTab.setViewPager(viewPager);

        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Internet Connection!");
            builder.setMessage("Application cannot load due to no Internet Connection");
            builder.setCancelable(false);
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setupViewPager();
                }
            });
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Re-checks right after opening the system settings. If the device is still
                    // offline, the dialog is built again.
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    setupViewPager();
                }
            });
            builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Fetches a JSON array of apps for the drawer. Each object must have an id. A missing name
     * falls back to the id, and a missing package_name to an empty string; for example, an object
     * holding only id 7 gives a Category with id 7, name 7 and no package. The list and its header
     * appear only if at least one entry was added.
     */
    public void loadMoreApps() {
        moreApps = new ArrayList<>();
        moreAppsRecyclerView = (RecyclerView) findViewById(R.id.more_apps_recyclerview);
        JsonArrayRequest moreAppsRequest = new JsonArrayRequest("http://www.backup.example/data/uhdwallpapers/script/more_apps.php",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            // A JSONException skips only the current entry; the loop goes on with
                            // the rest.
                            try {
                                // Get current json object
                                JSONObject entry = response.getJSONObject(i);
                                if (entry.has("id")) {
                                    if (entry.has("name")) {
                                        if (entry.has("package_name"))
                                            moreApps.add(new Category(entry.getString("id"),
                                                    entry.getString("name"),
                                                    entry.getString("package_name")
                                            ));
                                        else
                                            moreApps.add(new Category(entry.getString("id"),
                                                    entry.getString("name"), ""));
                                    } else {
                                        if (entry.has("package_name"))
                                            moreApps.add(new Category(entry.getString("id"),
                                                    entry.getString("id"),
                                                    entry.getString("package_name")
                                            ));
                                        else
                                            moreApps.add(new Category(entry.getString("id"),
                                                    entry.getString("id"), ""));
                                    }
                                }

                            } catch (JSONException e) {
                                // If any error occurs
                                e.printStackTrace();
                            }
                        }
                        if (moreApps.size() != 0) {
                            try {
                                moreAppsRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                                moreAppsAdapter = new CategoryAdapter(MainActivity.this, moreApps, "more_apps");
                                moreAppsRecyclerView.setAdapter(moreAppsAdapter);
                                moreAppsRecyclerView.setNestedScrollingEnabled(false);
                                LinearLayout moreAppsLayout = (LinearLayout) findViewById(R.id.more_apps_text);
                                moreAppsLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        moreAppsRequest.setShouldCache(false);
        VolleySingleton.getInstance(this).addToRequestQueue(moreAppsRequest);
    }

    /**
     * ratingDialog stays null until a dialog is built, and isShowing skips a dialog that is
     * already closed.
     */
    public void dismissRatingDialog() {
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
    }

    /**
     * Cancels the pending requests tagged with requestTag, so their listeners are not called after
     * the activity goes away.
     */
    public void cancelRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
    }
}
