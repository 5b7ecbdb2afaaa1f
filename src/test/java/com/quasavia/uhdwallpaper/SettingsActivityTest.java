/*
 * Drives the settings screen's rows and checks what they store in the WALL preferences, which
 * topics FirebaseMessaging reports as subscribed, the cache size shown and the consent status. tap
 * clicks, then idles the main looper so any dialog work the click posted has run. tapForDialog
 * also asserts that the click left a dialog showing, and returns it. Each test builds its own
 * activity, starting from the state Robolectric gives a new test.
 */
package com.quasavia.uhdwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quasavia.uhdwallpaper.activities.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends ServerTest {

    /** A click, and the dialog work it posts. */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog tapForDialog(SettingsActivity a, int row) {
        tap(a.findViewById(row));
        // The latest dialog is cast to the support AlertDialog, so a row that shows another kind
        // of dialog would throw here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static boolean checked(SettingsActivity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    @Test
    public void notificationSwitchesAreStoredAndTheTopicFollowsThem() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = a.getSharedPreferences("WALL", 0);
        // Turning the main switch off while it is on asks first, offering to turn everything off.
        AlertDialog dialog = tapForDialog(a, R.id.main_nottificaion_container);
        assertEquals("Do you want to keep the weekly notification, or turn notifications off entirely?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Turn Off Entirely", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // All three kinds read false with a default of true, so each was written as false.
        assertFalse(prefs.getBoolean("MAINNOTIFICATION", true) || prefs.getBoolean("DAILYNOTIFICATION", true)
                || prefs.getBoolean("WEEKLYNOTIFICATION", true));
        assertFalse(checked(a, R.id.main_notification_toggle));
        // With notifications off, the daily and weekly rows are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.daily_weekly_container).getVisibility());
        assertFalse(FirebaseMessaging.subscribedTopics().contains("ENABLED"));

        // Switching back on shows no dialog, so a plain click is enough. It turns all three kinds
        // on and resubscribes the topic.
        a.findViewById(R.id.main_nottificaion_container).performClick();
        assertTrue(prefs.getBoolean("MAINNOTIFICATION", false) && prefs.getBoolean("DAILYNOTIFICATION", false)
                && prefs.getBoolean("WEEKLYNOTIFICATION", false));
        assertTrue(checked(a, R.id.daily_notification_toggle));
        assertTrue(FirebaseMessaging.subscribedTopics().contains("ENABLED"));

        // One click each: sound ends off and vibration on, with its checkbox following.
        a.findViewById(R.id.nottificaion_sound_container).performClick();
        a.findViewById(R.id.nottificaion_vibrate_container).performClick();
        assertFalse(prefs.getBoolean("NOTIFICATIONSOUND", true));
        assertTrue(prefs.getBoolean("NOTIFICATIONVIBRATION", false));
        assertTrue(checked(a, R.id.notification_vibrate_toggle));
    }

    @Test
    public void turningOffTheLastKindAsksFirstAndCanKeepWeekly() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = a.getSharedPreferences("WALL", 0);
        // With both kinds on, weekly just flips off: no dialog.
        a.findViewById(R.id.weekly_notification_container).performClick();
        assertFalse(prefs.getBoolean("WEEKLYNOTIFICATION", true));
        assertFalse(checked(a, R.id.weekly_notification_toggle));
        // Daily is now the last one on: it asks, and "Keep Weekly Notification" swaps to weekly.
        AlertDialog dialog = tapForDialog(a, R.id.daily_notification_container);
        // The negative button is the one that keeps weekly.
        assertEquals("Keep Weekly Notification", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(prefs.getBoolean("DAILYNOTIFICATION", true));
        // Main stays on because weekly is still on, so the topic stays subscribed.
        assertTrue(prefs.getBoolean("WEEKLYNOTIFICATION", false) && prefs.getBoolean("MAINNOTIFICATION", true));
        assertTrue(FirebaseMessaging.subscribedTopics().contains("ENABLED"));
        // Weekly is the last one on now: "Turn Off Entirely" switches everything off.
        tap(tapForDialog(a, R.id.weekly_notification_container).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(prefs.getBoolean("MAINNOTIFICATION", true) || prefs.getBoolean("WEEKLYNOTIFICATION", true));
        assertFalse(FirebaseMessaging.subscribedTopics().contains("ENABLED"));
    }

    @Test
    public void cacheSizeIsShownAndClearCacheEmptiesIt() throws Exception {
        // The first activity only supplies the cache directory. The file is written before the
        // second activity is created, so that one measures it.
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File cached = new File(first.getCacheDir(), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3072 bytes is 3 × 1024, shown as "3 kB".
            out.write(new byte[3072]);
        }
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView size = a.findViewById(R.id.cachesize_tx);
        assertEquals("3 kB", size.getText().toString());
        a.findViewById(R.id.cachecontainer).performClick();
        // Clearing deletes the file, and the label drops to "0 Bytes".
        assertFalse(cached.exists());
        assertEquals("0 Bytes", size.getText().toString());
    }

    @Test
    public void adPersonalisationGoesThroughTheConsentForm() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A new test starts with unknown consent, so the form is needed to set one.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(a).getConsentStatus());
        a.findViewById(R.id.ad_personalise_container).performClick();
        // The form opens through posted work, so the looper is idled before the form is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog form = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        tap(form.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        // The positive button grants personalised ads.
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());
    }
}
