/*
 * Launches MainActivity through start and checks its first screen, the offline dialog, back-button
 * handling, the update dialogs, and the ad-consent and ad-free banner states. The update tests
 * change the version the server reports and set it back to 1 in a finally block, because the
 * server is shared with every later test. Dialogs are found by their visible text through
 * shownDialog, which matches a whole text view, not part of one.
 */
package com.quasavia.uhdwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.quasavia.uhdwallpaper.activities.MainActivity;
import com.quasavia.uhdwallpaper.fragment.GalleryFragment;

import java.time.Duration;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends MainScreenTest {

    @Test
    public void opensOnGalleryTabWithThreeTabs() throws Exception {
        MainActivity activity = start();
        assertEquals("4K WALLPAPERS", toolbar(activity).getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on index 1, the gallery, with one tab on either side.
        assertEquals(1, pager.getCurrentItem());
        SmartTabLayout tabs = activity.findViewById(R.id.viewpagertab);
        // The tab strip's first child holds one view per tab, so its child count is the number of
        // tabs.
        assertEquals(3, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        waitFor(() -> filled(list(activity, GalleryFragment.class)));
    }

    @Test
    public void offlineAsksToRetryOrExit() {
        // A known consent status keeps the consent form from opening, so the latest dialog is the
        // offline one.
        ConsentInformation.getInstance(app()).setConsentStatus(ConsentStatus.PERSONALIZED);
        // With no active network, the activity treats the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("No Internet Connection!"));
        assertTrue(dialog.isShowing());
        // Offline, the pager is never given an adapter, so no tab loads.
        assertEquals(null, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The click's work is posted to the main looper. Idling runs it before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesDrawerThenGoesToFirstTabThenExitsOnSecondTap() throws Exception {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.activity_drawer);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The close is animated; without these frames the drawer would still read as open.
        drawFrames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer leaves the tab as it was. Only the next back press changes it.
        assertEquals(1, pager.getCurrentItem());

        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // Stores 7 so the later read can show that exiting reset the value to 0.
        activity.getSharedPreferences("WALL", Context.MODE_PRIVATE).edit().putInt("INTERSTITIALAD", 7).commit();
        activity.onBackPressed();
        // On the first tab, the first press only warns. The second, asserted next, finishes the
        // activity.
        assertEquals("Tap again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.getSharedPreferences("WALL", Context.MODE_PRIVATE).getInt("INTERSTITIALAD", -1));
    }

    @Test
    public void newerVersionOffersUpdateAndSkipIsRemembered() throws Exception {
        // Version "2" is above the app's and not marked important, so the plain update dialog
        // appears.
        server.setVersion("2", "no");
        try {
            MainActivity activity = start();
            waitFor(() -> shownDialog("\u2728 Attention! \u2728") != null);
            AlertDialog dialog = (AlertDialog) shownDialog("\u2728 Attention! \u2728");
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // The neutral button skips this version, recorded as 1 under the version string "2".
            assertEquals(1, activity.getSharedPreferences("WALL", Context.MODE_PRIVATE).getInt("2", 0));
        } finally {
            server.setVersion("1", "no");
        }
    }

    @Test
    public void importantUpdateCannotBeDismissedOrSkipped() throws Exception {
        // An update marked "yes" is important: back must not close its dialog, and the neutral
        // button is hidden.
        server.setVersion("3", "yes");
        try {
            start();
            waitFor(() -> shownDialog("\u2728 ATTENTION! IMPORTANT UPDATE! \u2728") != null);
            AlertDialog dialog = (AlertDialog) shownDialog("\u2728 ATTENTION! IMPORTANT UPDATE! \u2728");
            dialog.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialog.isShowing());
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        } finally {
            server.setVersion("1", "no");
        }
    }

    @Test
    public void unknownConsentIsAskedThenBannerShown() throws Exception {
        MainActivity activity = start();
        // No consent status was set, so the consent form opens on launch.
        android.app.AlertDialog form = (android.app.AlertDialog) shownDialog("Ads personalisation");
        form.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        RelativeLayout container = activity.findViewById(R.id.adViewContainer);
        // The banner is added after the choice. One second of looper time lets it appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, container.getLayoutParams().height);
    }

    @Test
    public void knownConsentIsNotAskedAndAdFreeHidesBanner() {
        // Known consent keeps the form away. An end time five minutes ahead makes the app ad-free,
        // so the banner container collapses to height 0.
        ConsentInformation.getInstance(app()).setConsentStatus(ConsentStatus.PERSONALIZED);
        app().getSharedPreferences("WALL", Context.MODE_PRIVATE).edit()
                .putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(5).toString()).commit();
        MainActivity activity = start();
        assertEquals(null, shownDialog("Ads personalisation"));
        assertEquals(0, activity.findViewById(R.id.adViewContainer).getLayoutParams().height);
    }

    /** The shown dialog that has the text, or null. */
    static Dialog shownDialog(String text) {
        // Scans every dialog shown so far, skipping ones since dismissed, and returns the first
        // whose visible texts include text exactly. An equal line inside a hidden view does not
        // count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }
}
