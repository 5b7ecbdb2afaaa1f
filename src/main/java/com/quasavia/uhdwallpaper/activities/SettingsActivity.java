/*
 * Hosts the settings screen, which keeps notification switches, cache clearing and ad-consent
 * choices in step with the "WALL" shared preferences and a Firebase messaging topic, and shows an
 * interstitial ad when the user leaves. onCreate calls initViews, which loads stored flags into
 * fields and checkboxes and wires row clicks to the toggle methods, and then setupAds, which
 * creates the three interstitials and starts loading them. Each toggle changes a field, its
 * checkbox and its preference key together, so these three stay in step. Leaving by back or the
 * home arrow tries the primary AdMob ad, then the backup, then the Facebook ad, and any closed ad
 * ends the activity.
 */
package com.quasavia.uhdwallpaper.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quasavia.uhdwallpaper.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference keys in the "WALL" store; the matching boolean fields below keep their in-memory
     * values.
     */
    private static String mainNotificationKey = "MAINNOTIFICATION";
    private static String dailyNotificationKey = "DAILYNOTIFICATION";
    private static String weeklyNotificationKey = "WEEKLYNOTIFICATION";
    private static String notificationSoundKey = "NOTIFICATIONSOUND";
    private static String notificationVibrationKey = "NOTIFICATIONVIBRATION";
    InterstitialAd adMobInterstitial;
    InterstitialAd adMobBackupInterstitial;
    com.facebook.ads.InterstitialAd facebookInterstitial;
    ConsentForm consentForm;
    Toolbar toolbar;
    LinearLayout cacheContainer;
    LinearLayout mainNotificationContainer;
    LinearLayout dailyNotificationContainer;
    LinearLayout weeklyNotificationContainer;
    LinearLayout notificationSoundContainer;
    LinearLayout dailyWeeklyContainer;
    LinearLayout notificationVibrationContainer;
    LinearLayout adPersonaliseContainer;
    CheckBox mainNotificationToggle;
    CheckBox dailyNotificationToggle;
    CheckBox weeklyNotificationToggle;
    CheckBox notificationSoundToggle;
    CheckBox notificationVibrationToggle;
    SharedPreferences preferences;
    /**
     * These defaults match the defaults passed to getBoolean in initViews, so a fresh install
     * shows notifications, daily, weekly and sound on and vibration off.
     */
    boolean mainNotificationEnabled = true;
    boolean dailyNotificationEnabled = true;
    boolean weeklyNotificationEnabled = true;
    boolean notificationSoundEnabled = true;
    boolean notificationVibrationEnabled = false;
    /**
     * Tag for every consent-form log line in this class.
     */
    String logTag = "CONSENTFORM";

    /**
     * Writes the user's choice into the consent SDK's shared ConsentInformation, which loadAds
     * reads to decide whether AdMob requests carry the non-personalised flag.
     */
    private void setConsentPersonalized() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    private void setConsentNonPersonalized() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    /**
     * Called from the form's loaded callback; the null branch only logs, so calling before a form
     * was built shows nothing.
     */
    private void showConsentForm() {
        if (consentForm == null) {
            Log.d(logTag, "Consent form is null");
        }
        if (consentForm != null) {
            Log.d(logTag, "Showing consent form");
            consentForm.show();
        } else {
            Log.d(logTag, "Not Showing consent form");
        }

    }
    /**
     * Picks the unit from the base-1024 logarithm and scales into it. Example: 1536 gives
     * log10(1536)/log10(1024) ≈ 1.06, truncated to 1, so 1536/1024 = 1.5 and the result is "1.5
     * kB"; 1023 gives group 0 and "1,023 Bytes". Zero or negative sizes return "0 Bytes" before
     * the logarithm, which would be undefined for them.
     */
    public static String formatSize(long size) {
        if(size <= 0) return "0 Bytes";
        final String[] units = new String[] { "Bytes", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Deletes children depth-first and the directory last, because a directory must be empty
     * before File.delete can remove it. Stops and returns false at the first entry that cannot be
     * deleted, leaving the rest in place. A null file, or a path that is neither a file nor a
     * directory, also yields false.
     */
    public static boolean deleteRecursively(File file) {
        if(file!=null ) {
            if (file.isDirectory()) {

                String[] fileList = file.list();
                for (int i = 0; i < fileList.length; i++) {

                    if (!deleteRecursively(new File(file, fileList[i])))
                        return false;
                }
                // Runs only after every child call returned true.
                return file.delete();


            } else if (file.isFile()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Reads the stored consent status and builds one AdRequest per AdMob interstitial. UNKNOWN is
     * handled like NON_PERSONALIZED, so until the user chooses, requests carry the "npa" extras
     * bundle; PERSONALIZED sends a plain request. Any other status loads no AdMob ad. Both AdMob
     * fields must already exist, which setupAds ensures by creating them before it calls this.
     */
    private void loadAds(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        if(consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus == ConsentStatus.UNKNOWN) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                    .build();
            adMobInterstitial.loadAd(adRequest);
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                    .build();
            adMobBackupInterstitial.loadAd(adRequest);
        }
        else if(consentStatus == ConsentStatus.PERSONALIZED) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adMobInterstitial.loadAd(adRequest);
            adRequest = new AdRequest.Builder()
                    .build();
            adMobBackupInterstitial.loadAd(adRequest);
        }
        // setupAds has already started a Facebook load, so this check keeps a loaded ad from being
        // requested again.
        if (!facebookInterstitial.isAdLoaded())
            facebookInterstitial.loadAd();
    }
    /**
     * Adds internal and external cache sizes and writes the formatted total into the cache row.
     * Any exception, such as a missing view, is printed and leaves the label unchanged.
     */
    private void updateCacheSize(){
        try{
            long size = 0;
            size += getDirectorySize(getCacheDir());
            size += getDirectorySize(getExternalCacheDir());
            TextView cacheSizeText = (TextView) findViewById(R.id.cachesize_tx);

            cacheSizeText.setText(formatSize(size));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a consent form offering both personalised and non-personalised ads and starts loading
     * it. The form is assigned to the field before load() runs, so when the SDK reports the form
     * loaded, showConsentForm finds it and displays it.
     */
    private void showConsentFormDialog() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://app-site.example/privacy-policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d(logTag,"Requesting Consent: onConsentFormLoaded");
                        showConsentForm();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d(logTag,"Requesting Consent: onConsentFormError. Error - " + errorDescription);
                        setConsentNonPersonalized();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        Log.d(logTag,"Requesting Consent: onConsentFormOpened");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d(logTag,"Requesting Consent: onConsentFormClosed");
                        if (userPrefersAdFree) {
                            Log.d(logTag,"Requesting Consent: User prefers AdFree");
                        } else {
                            Log.d(logTag,"Requesting Consent: Requesting consent again");
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setConsentPersonalized();
                                    break;
                                case NON_PERSONALIZED:
                                    setConsentNonPersonalized();
                                    break;
                                case UNKNOWN:
                                    setConsentNonPersonalized();
                                    break;
                            }

                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    /**
     * Sums the lengths of all regular files below dir, recursing into subdirectories. Directories
     * themselves add nothing, and null entries are skipped. A missing dir, such as an absent
     * external cache, counts as 0.
     */
    public long getDirectorySize(File dir) {
        long size = 0;
        // Returns 0 for a null dir, so an absent external cache adds nothing to the total.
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
     * Deletes the internal cache directory and everything under it, ignoring whether deletion
     * succeeded, then refreshes the label. The external cache is counted by updateCacheSize but
     * not deleted here, so the label can stay above 0 afterwards.
     */
    public void clearCache(final Context context) {
        try{
            File dir = context.getCacheDir();
            deleteRecursively(dir);

        }
        catch(Exception e){
            e.printStackTrace();
        }
        updateCacheSize();
    }

    /**
     * Creates the Facebook interstitial and both AdMob interstitials with their listeners, then
     * calls loadAds. Closing or dismissing any of them finishes the activity, which is how leaving
     * the screen completes after an ad. onBackPressed and onOptionsItemSelected replace the AdMob
     * listeners just before showing.
     */
    public void setupAds(){
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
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

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                finish();
            }
        });
        if (!facebookInterstitial.isAdLoaded())
            facebookInterstitial.loadAd();
        // The primary ad is built on the activity, the backup on the application context.
        adMobInterstitial = new InterstitialAd(this);
        adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

        adMobBackupInterstitial = new InterstitialAd(getApplicationContext());
        adMobBackupInterstitial.setAdUnitId("YOUR_ADMOB_BACKUP_INTERSTITIAL_UNIT_ID");

        adMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finish();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
                adMobBackupInterstitial.setAdListener(new AdListener() {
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
        loadAds();
    }

    /**
     * Extras for AdMob requests: "npa" set to "1" asks for non-personalised ads.
     */
    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    // True while the stored end time still lies in the future
    public boolean isPromoActive(){
        DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
        DateTime dt = DateTime.now();
        DateTime dt1 = formatter.parseDateTime(preferences.getString("TOBEENDEDDATENTIME","1994-12-31T18:20:55.445+05:30"));
        Duration duration  = new Duration(dt, dt1);
        if(duration.getStandardMinutes() > 0)
            return true;
        else
            return false;
    }

    /**
     * Must run before anything reads preferences, since this is where the field is assigned; the
     * back handlers call isPromoActive, which reads it.
     */
    public void initViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Settings");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        preferences = getSharedPreferences("WALL", Context.MODE_PRIVATE);
        dailyWeeklyContainer = (LinearLayout) findViewById(R.id.daily_weekly_container);
        mainNotificationContainer = (LinearLayout) findViewById(R.id.main_nottificaion_container);
        mainNotificationToggle = (CheckBox)findViewById(R.id.main_notification_toggle);
        dailyNotificationContainer = (LinearLayout) findViewById(R.id.daily_notification_container);
        dailyNotificationToggle = (CheckBox)findViewById(R.id.daily_notification_toggle);
        weeklyNotificationContainer = (LinearLayout) findViewById(R.id.weekly_notification_container);
        weeklyNotificationToggle = (CheckBox)findViewById(R.id.weekly_notification_toggle);
        notificationSoundContainer = (LinearLayout) findViewById(R.id.nottificaion_sound_container);
        notificationSoundToggle = (CheckBox)findViewById(R.id.notification_sound_toggle);
        notificationVibrationContainer = (LinearLayout) findViewById(R.id.nottificaion_vibrate_container);
        notificationVibrationToggle = (CheckBox)findViewById(R.id.notification_vibrate_toggle);
        // Loads each stored flag into its field and mirrors it onto the checkbox, so later toggles
        // start from the saved state.
        mainNotificationEnabled = preferences.getBoolean(mainNotificationKey, true);
        mainNotificationToggle.setChecked(mainNotificationEnabled);
        if(mainNotificationEnabled)
            dailyWeeklyContainer.setVisibility(View.VISIBLE);
        else
            dailyWeeklyContainer.setVisibility(View.GONE);
        dailyNotificationEnabled = preferences.getBoolean(dailyNotificationKey, true);
        dailyNotificationToggle.setChecked(dailyNotificationEnabled);
        weeklyNotificationEnabled = preferences.getBoolean(weeklyNotificationKey, true);
        weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
        // Runs after the main-switch check and decides the final visibility of the daily/weekly
        // group: it is hidden only when both daily and weekly are off.
        if(!dailyNotificationEnabled && !weeklyNotificationEnabled)
            dailyWeeklyContainer.setVisibility(View.GONE);
        else
            dailyWeeklyContainer.setVisibility(View.VISIBLE);
        notificationSoundEnabled = preferences.getBoolean(notificationSoundKey, true);
        notificationSoundToggle.setChecked(notificationSoundEnabled);
        notificationVibrationEnabled = preferences.getBoolean(notificationVibrationKey, false);
        notificationVibrationToggle.setChecked(notificationVibrationEnabled);
        // Each row, not just its checkbox, routes clicks to the toggle method, which sets the
        // checkbox itself.
        mainNotificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMainNotification();
            }
        });
        dailyNotificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDailyNotification();
            }
        });
        weeklyNotificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWeeklyNotification();
            }
        });
        notificationSoundContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNotificationSound();
            }
        });
        notificationVibrationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNotificationVibration();
            }
        });
        cacheContainer = (LinearLayout) findViewById(R.id.cachecontainer);
        cacheContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache(SettingsActivity.this);
            }
        });
        updateCacheSize();
        adPersonaliseContainer = (LinearLayout) findViewById(R.id.ad_personalise_container);
        adPersonaliseContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConsentFormDialog();
            }
        });

        // Outside the EEA, or when the location is known not to be there, the ad-personalisation
        // row and its label are hidden, so the consent form can only be opened where the SDK says
        // it may apply.
        if(!ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()){
            adPersonaliseContainer.setVisibility(View.GONE);
            TextView adPersonaliseText = (TextView)findViewById(R.id.ad_personalise_text);
            adPersonaliseText.setVisibility(View.GONE);
        }

    }
    @Override
    public void onBackPressed() {
        if(adMobInterstitial.isLoaded() && !isPromoActive()) {
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });
            adMobInterstitial.show();
        }
        else if(adMobBackupInterstitial.isLoaded() && !isPromoActive()) {
            adMobBackupInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });
            adMobBackupInterstitial.show();
        }
        else {
            if (facebookInterstitial.isAdLoaded() && !isPromoActive()) {
                facebookInterstitial.show();
            } else
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initViews();
        setupAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            if(adMobInterstitial.isLoaded() && !isPromoActive()) {
                adMobInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                adMobInterstitial.show();
            }
            else if(adMobBackupInterstitial.isLoaded() && !isPromoActive()) {
                adMobBackupInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                adMobBackupInterstitial.show();
            }
            else {
                if (facebookInterstitial.isAdLoaded() && !isPromoActive()) {
                    facebookInterstitial.show();
                } else
                    finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Turning the main switch off always goes through a dialog: one choice keeps weekly on and
     * daily off while leaving the main flag on, the other turns main, daily and weekly off and
     * leaves the "ENABLED" topic. Turning it on sets all three on, writes them and subscribes.
     */
    public void toggleMainNotification(){
        if(mainNotificationEnabled) {
            final AlertDialog.Builder dialogBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                dialogBuilder = new AlertDialog.Builder(SettingsActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            else
                dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

            dialogBuilder.setTitle("Wait! Disable Completely?")
                    .setMessage(getString(R.string.disable_notification_text))
                    .setCancelable(true)
                    .setNegativeButton("Keep Weekly Notification", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            dailyWeeklyContainer.setVisibility(View.VISIBLE);
                            weeklyNotificationEnabled = true;
                            dailyNotificationEnabled = false;
                            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
                            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);
                            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
                            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
                            prefEditor.apply();
                            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");
                        }
                    })
                    .setPositiveButton("Turn Off Entirely", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            dailyWeeklyContainer.setVisibility(View.GONE);
                            mainNotificationEnabled = weeklyNotificationEnabled = dailyNotificationEnabled = false;
                            prefEditor.putBoolean(mainNotificationKey, mainNotificationEnabled);
                            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
                            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);
                            mainNotificationToggle.setChecked(mainNotificationEnabled);
                            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
                            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
                            prefEditor.apply();
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("ENABLED");
                        }
                    });

            // Showing is posted to the main looper, so the dialog opens after the current click
            // has finished being handled.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialogBuilder.create().show();
                }
            });
        }
        else {
            SharedPreferences.Editor prefEditor = preferences.edit();
            mainNotificationEnabled = true;
            mainNotificationToggle.setChecked(mainNotificationEnabled);
            prefEditor.putBoolean(mainNotificationKey, mainNotificationEnabled);
            dailyNotificationEnabled = true;
            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);
            weeklyNotificationEnabled = true;
            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");

            // Daily and weekly were both just set true, so the group is made visible here.
            if(!dailyNotificationEnabled && !weeklyNotificationEnabled) {
                dailyWeeklyContainer.setVisibility(View.GONE);
                mainNotificationEnabled = false;
                mainNotificationToggle.setChecked(false);
            }
            else
                dailyWeeklyContainer.setVisibility(View.VISIBLE);
            prefEditor.apply();
        }
    }

    /**
     * A dialog appears only when daily is the last schedule still on, since turning it off would
     * leave no notifications. Otherwise daily is flipped, saved and the topic subscribed whatever
     * the new value; if that leaves both off, the group is hidden and the main flag and checkbox
     * are cleared.
     */
    public void toggleDailyNotification(){
        if(dailyNotificationEnabled && !weeklyNotificationEnabled) {
            final AlertDialog.Builder dialogBuilder;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                dialogBuilder = new AlertDialog.Builder(SettingsActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            else
                dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
            dialogBuilder.setTitle("Wait! Disable Completely?")
                    .setMessage(getString(R.string.disable_notification_text))
                    .setCancelable(true)
                    .setNegativeButton("Keep Weekly Notification", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            dailyWeeklyContainer.setVisibility(View.VISIBLE);
                            weeklyNotificationEnabled = true;
                            dailyNotificationEnabled = false;
                            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
                            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);
                            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
                            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
                            prefEditor.apply();
                            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");
                        }
                    })
                    .setPositiveButton("Turn Off Entirely", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Turning off entirely clears all three flags, checkboxes and keys
                            // together and leaves the topic, matching the main-switch dialog.
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            dailyWeeklyContainer.setVisibility(View.GONE);
                            weeklyNotificationEnabled = dailyNotificationEnabled = false;
                            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
                            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);
                            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
                            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
                            mainNotificationEnabled = false;
                            mainNotificationToggle.setChecked(mainNotificationEnabled);
                            prefEditor.putBoolean(mainNotificationKey, mainNotificationEnabled);
                            prefEditor.apply();
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("ENABLED");
                        }
                    });

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialogBuilder.create().show();
                }
            });
        }
        else {
            SharedPreferences.Editor prefEditor = preferences.edit();
            dailyNotificationEnabled = !dailyNotificationEnabled;
            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);

            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");

            // Example: weekly off and daily on cannot reach here, since that case opens the
            // dialog; daily off and weekly off can, which hides the group and clears the main
            // switch.
            if(!dailyNotificationEnabled && !weeklyNotificationEnabled) {
                dailyWeeklyContainer.setVisibility(View.GONE);
                mainNotificationEnabled = false;
                mainNotificationToggle.setChecked(false);
            }
            else
                dailyWeeklyContainer.setVisibility(View.VISIBLE);
            prefEditor.apply();
        }
    }

    /**
     * Mirrors toggleDailyNotification: the dialog appears only when weekly is the last schedule
     * on. Its "Keep Weekly Notification" choice writes weekly on and daily off, the state already
     * held, so only "Turn Off Entirely" changes anything.
     */
    public void toggleWeeklyNotification(){
        if(!dailyNotificationEnabled && weeklyNotificationEnabled) {
            final AlertDialog.Builder dialogBuilder;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                dialogBuilder = new AlertDialog.Builder(SettingsActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            else
                dialogBuilder = new AlertDialog.Builder(SettingsActivity.this);

            dialogBuilder.setTitle("Wait! Disable Completely?")
                    .setMessage(getString(R.string.disable_notification_text))
                    .setCancelable(true)
                    .setNegativeButton("Keep Weekly Notification", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            dailyWeeklyContainer.setVisibility(View.VISIBLE);
                            weeklyNotificationEnabled = true;
                            dailyNotificationEnabled = false;
                            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
                            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);
                            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
                            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
                            prefEditor.apply();
                            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");
                        }
                    })
                    .setPositiveButton("Turn Off Entirely", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            dailyWeeklyContainer.setVisibility(View.GONE);
                            weeklyNotificationEnabled = dailyNotificationEnabled = false;
                            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
                            prefEditor.putBoolean(dailyNotificationKey, dailyNotificationEnabled);
                            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
                            dailyNotificationToggle.setChecked(dailyNotificationEnabled);
                            mainNotificationEnabled = false;
                            mainNotificationToggle.setChecked(mainNotificationEnabled);
                            prefEditor.putBoolean(mainNotificationKey, mainNotificationEnabled);
                            prefEditor.apply();
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("ENABLED");
                        }
                    });

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialogBuilder.create().show();
                }
            });

        }
        else {
            SharedPreferences.Editor prefEditor = preferences.edit();
            // Flips weekly, saves it and subscribes whatever the new value; if both schedules end
            // up off, the group is hidden and the main flag and checkbox are cleared.
            weeklyNotificationEnabled = !weeklyNotificationEnabled;
            weeklyNotificationToggle.setChecked(weeklyNotificationEnabled);
            prefEditor.putBoolean(weeklyNotificationKey, weeklyNotificationEnabled);
            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");

            if(!dailyNotificationEnabled && !weeklyNotificationEnabled) {
                dailyWeeklyContainer.setVisibility(View.GONE);
                mainNotificationEnabled = false;
                mainNotificationToggle.setChecked(false);
            }
            else
                dailyWeeklyContainer.setVisibility(View.VISIBLE);
            prefEditor.apply();
        }
    }

    /**
     * Flips the flag, mirrors it onto the checkbox and saves it; the messaging topic is untouched.
     * toggleNotificationVibration below works the same way for vibration.
     */
    public void toggleNotificationSound(){
        SharedPreferences.Editor prefEditor = preferences.edit();
        notificationSoundEnabled = !notificationSoundEnabled;
        notificationSoundToggle.setChecked(notificationSoundEnabled);
        prefEditor.putBoolean(notificationSoundKey, notificationSoundEnabled);
        prefEditor.apply();
    }

    public void toggleNotificationVibration(){
        SharedPreferences.Editor prefEditor = preferences.edit();
        notificationVibrationEnabled = !notificationVibrationEnabled;
        notificationVibrationToggle.setChecked(notificationVibrationEnabled);
        prefEditor.putBoolean(notificationVibrationKey, notificationVibrationEnabled);
        prefEditor.apply();
    }
}
