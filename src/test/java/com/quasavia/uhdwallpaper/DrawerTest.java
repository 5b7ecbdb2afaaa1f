/*
 * Robolectric tests of the MainActivity navigation drawer rows, each on a fresh start() from
 * MainScreenTest with the test server behind it. They cover the suggestion mail chooser, share
 * text, the rating dialog and its feedback post, rewarded ad-free time, the more-apps list and the
 * offline rating message. Results are read from started intents, the latest dialog or toast, and
 * the "WALL" preferences.
 */
package com.quasavia.uhdwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quasavia.uhdwallpaper.activities.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends MainScreenTest {

    @Test
    public void suggestionMailsAndShareSendsText() {
        MainActivity activity = start();
        activity.findViewById(R.id.options_suggestion).performClick();
        // getNextStartedActivity returns the chooser; the SENDTO mail intent is nested inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send email...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the recipient address.
        assertEquals("contact@app.example", mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.options_share_app).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://link.example/app"));
    }

    @Test
    public void lowRatingSendsFeedbackAndHidesRateRow() throws Exception {
        MainActivity activity = start();
        View rateRow = activity.findViewById(R.id.options_rate_app);
        rateRow.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        RatingBar stars = find(form, RatingBar.class, null);
        // One DPAD_RIGHT step raises the bar from zero to one star, a low rating. That alone hides
        // the rate row and stores SHOWRATINGDIALOG as false.
        stars.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(View.GONE, rateRow.getVisibility());
        assertFalse(activity.getSharedPreferences("WALL", Context.MODE_PRIVATE).getBoolean("SHOWRATINGDIALOG", true));

        find(form, EditText.class, null).setText("More space wallpapers");
        TextView submit = find(form, TextView.class, "Submit");
        // Fails when Submit's background is a plain colour equal to its text colour, which would
        // make the text invisible.
        assertFalse("Submit's text is drawn on its own colour", submit.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) submit.getBackground()).getColor() == submit.getCurrentTextColor());
        submit.performClick();
        waitFor(() -> server.feedback().contains("More space wallpapers"));
        waitFor(() -> "Thank You for your Feedback!".equals(ShadowToast.getTextOfLatestToast()));
        // The stored preference keeps the rate row hidden on a fresh start.
        assertEquals(View.GONE, start().findViewById(R.id.options_rate_app).getVisibility());
    }

    @Test
    public void rewardedVideoGivesTenAdFreeMinutesThatStack() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.options_rewarded_ads).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains("I Like Ads"));
        // After the main looper idles, the stored end lies ten minutes ahead and the banner
        // container's height is 0.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, minutesLeft(activity));
        assertEquals(0, activity.findViewById(R.id.adViewContainer).getLayoutParams().height);
        AlertDialog after = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(after.isShowing());
        // The rounded minutesLeft is 10 while the dialog says 9; both are asserted, so the
        // dialog's whole-minute count is pinned.
        assertTrue(String.join("\n", texts(after.getWindow().getDecorView())).contains("You have 9 minutes remaining"));

        after.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second reward adds ten minutes to the time already left instead of restarting from
        // now, which gives 20.
        assertEquals(20, minutesLeft(activity));
    }

    /** The stored end of the ad-free time, in minutes from now, rounded. */
    static long minutesLeft(MainActivity activity) {
        DateTime end = ISODateTimeFormat.dateTime().parseDateTime(activity.getSharedPreferences("WALL", Context.MODE_PRIVATE)
                .getString("TOBEENDEDDATENTIME", ""));
        // Example: an end 9 minutes 58 seconds away gives 598000 / 60000.0 = 9.97, which rounds to
        // 10.
        return Math.round((end.getMillis() - System.currentTimeMillis()) / 60000.0);
    }

    @Test
    public void moreAppsListedOpenTheAppOrItsStorePage() throws Exception {
        MainActivity activity = start();
        RecyclerView apps = activity.findViewById(R.id.more_apps_recyclerview);
        // Waits for the adapter and a bound row 1 so the click below has a view to hit.
        waitFor(() -> filled(apps) && apps.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_apps_text).getVisibility());
        assertTrue(texts(apps).contains("Ringtone Maker"));
        apps.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The app in row 1 is not installed, so its click opens the store page through a market
        // URI.
        assertEquals("market://details?id=com.example.ringtones",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName installed = new ComponentName("com.example.photoframes", "com.example.photoframes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity makes the package manager report the app in row 0 as
        // installed, so the click launches it with FLAG_ACTIVITY_NEW_TASK.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installed);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installed, launcher);
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(installed, app.getComponent());
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void rateRowOfflineExplainsInsteadOfRating() {
        MainActivity activity = start();
        // A null active network makes the device look offline to the activity.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.options_rate_app).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("No Internet Connection!"));
        // The offline message can be dismissed with back or an outside tap.
        assertTrue(shadowOf(dialog).isCancelable());
    }
}
