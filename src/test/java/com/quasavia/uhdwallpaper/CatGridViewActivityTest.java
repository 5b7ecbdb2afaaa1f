/*
 * Robolectric tests of CatGridViewActivity against the test server from ServerTest, opened through
 * the "CAT" and "TITLE" intent extras. server.requests() records each call as "METHOD url body".
 * Each test notes the list size first and then looks only at the later sublist. waitFor polls a
 * condition, and find locates a view by type and optional text. Shared preferences in "WALL" drive
 * favourites and the interstitial schedule.
 */
package com.quasavia.uhdwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quasavia.uhdwallpaper.activities.CatGridViewActivity;
import com.quasavia.uhdwallpaper.activities.SettingsActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class CatGridViewActivityTest extends ServerTest {
    /**
     * Every host the activity falls back through; the failure test takes all of them down at once.
     */
    private static final String[] HOSTS = {"primary.example", "backup.example", "www.backup.example"};

    private static CatGridViewActivity open(String cat, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatGridViewActivity.class)
                .putExtra("CAT", cat).putExtra("TITLE", title);
        // setup() drives the activity through create, start and resume, so its views and options
        // menu exist on return.
        return Robolectric.buildActivity(CatGridViewActivity.class, intent).setup().get();
    }

    /**
     * Mode 0 is MODE_PRIVATE; this is the same "WALL" file the app reads and writes.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WALL", 0);
    }


    /**
     * The grid has no adapter until the first reply arrives, so a null adapter counts as zero
     * items.
     */
    private static int items(CatGridViewActivity a) {
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    @Test
    public void categoryGridLoadsAndSortsFromItsMenu() throws Exception {
        int from = server.requests().size();
        CatGridViewActivity a = open("nature", "Nature");
        TextView header = a.findViewById(R.id.trend_sortname_cat_name);
        // The server's nature list holds six wallpapers; the first load uses sort=random and the
        // header reads RECOMMENDED.
        waitFor(() -> items(a) == 6);
        assertEquals("Nature", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals("RECOMMENDED", header.getText().toString());
        assertTrue(server.requests().subList(from, server.requests().size())
                .contains("POST http://primary.example/script/get_info.php cat=nature&sort=random&"));

        Menu menu = shadowOf(a).getOptionsMenu();
        a.onOptionsItemSelected(menu.findItem(R.id.options_shuffle));
        // Each sort choice sends a new POST with its own sort value and changes the header text.
        waitFor(() -> header.getText().toString().equals("SHUFFLED") && items(a) == 6);
        a.onOptionsItemSelected(menu.findItem(R.id.most_viewed));
        waitFor(() -> header.getText().toString().equals("Most Viewed") && items(a) == 6);
        List<String> sent = server.requests().subList(from, server.requests().size());
        assertTrue(sent.contains("POST http://primary.example/script/get_info.php cat=nature&sort=shuffle&"));
        assertTrue(sent.contains("POST http://primary.example/script/get_info.php cat=nature&sort=views&"));
    }

    @Test
    public void failingHostsAreTriedInTurnThenRetrySnackbarReloads() throws Exception {
        int from = server.requests().size();
        CatGridViewActivity a;
        try {
            // Hosts are taken down inside try and brought back up in finally, so later tests find
            // them up even if waitFor times out.
            for (String h : HOSTS) server.setDown(h, true);
            a = open("space", null);
            waitFor(() -> find(a.getWindow().getDecorView(), TextView.class, "Retry!") != null);
        } finally {
            for (String h : HOSTS) server.setDown(h, false);
        }
        List<String> sent = server.requests().subList(from, server.requests().size());
        int p = sent.indexOf("POST http://primary.example/script/get_info.php cat=space&sort=random&");
        int b = sent.indexOf("POST http://backup.example/data/uhdwallpapers/script/get_info.php cat=space&sort=random&");
        int w = sent.indexOf("POST http://www.backup.example/data/uhdwallpapers/script/get_info.php cat=space&sort=random&");
        // Indices must rise in order primary, backup, then www backup; the request list is the
        // failure message.
        assertTrue(sent.toString(), p >= 0 && p < b && b < w);
        assertNotNull(find(a.getWindow().getDecorView(), TextView.class, "Server might be down. Please Try Again after few minutes!"));
        assertEquals(0, items(a));

        // With the hosts back up, Retry loads the five space wallpapers.
        find(a.getWindow().getDecorView(), TextView.class, "Retry!").performClick();
        waitFor(() -> items(a) == 5);

        // No space wallpaper is from today: the empty reply stops the spinner, and a sort still loads.
        Menu menu = shadowOf(a).getOptionsMenu();
        a.onOptionsItemSelected(menu.findItem(R.id.todays_hit));
        // An empty result leaves the count at 0, which is also the starting state, so the test
        // waits on the spinner stopping instead.
        waitFor(() -> !((SwipeRefreshLayout) a.findViewById(R.id.view_refresh)).isRefreshing());
        assertEquals(0, items(a));
        a.onOptionsItemSelected(menu.findItem(R.id.most_viewed));
        waitFor(() -> items(a) == 5);
    }

    @Test
    public void favouritesShowTheSavedSetOrTheEmptySection() throws Exception {
        // With no FAVORITES set stored, the empty-favourites section shows and the grid stays
        // empty.
        CatGridViewActivity empty = open("favorite", null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_favorite_section).getVisibility());
        assertEquals(0, items(empty));

        // commit writes synchronously, so the activity opened next sees both ids.
        prefs().edit().putStringSet("FAVORITES", new HashSet<>(Arrays.asList("w03", "w08"))).commit();
        CatGridViewActivity a = open("favorite", null);
        assertEquals(2, items(a));
        assertEquals(View.GONE, a.findViewById(R.id.no_favorite_section).getVisibility());
        // The favourites screen has no shuffle item in its menu.
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.options_shuffle));
    }

    @Test
    public void disclaimerOpensThePolicyAndTheLicences() throws Exception {
        CatGridViewActivity a = open("disclaimer", null);
        View disclaimer = a.findViewById(R.id.disclaimer);
        assertEquals(View.VISIBLE, disclaimer.getVisibility());

        find(disclaimer, TextView.class, "Privacy Policy").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://primary.example/privacypolicy.html", view.getDataString());

        find(disclaimer, TextView.class, "Open Source Licenses").performClick();
        // Idling the main looper lets the licence dialog show and load its HTML.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String html = shadowOf(find(dialog.getWindow().getDecorView(), WebView.class, null)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("PhotoView") && html.contains("Joda-Time") && html.contains("SmartTabLayout"));
    }

    @Test
    public void leavingShowsAnInterstitialOnTheScheduleUnlessAdFree() throws Exception {
        // adtoshow lists 0, 5, 10, ...: the 5th exit shows an ad and the screen closes when it does.
        prefs().edit().putInt("INTERSTITIALAD", 4).commit();
        // Back raises the counter from 4 to 5, which is on the schedule, so finishing waits until
        // the main looper runs the ad step.
        CatGridViewActivity a = open("favorite", null);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(5, prefs().getInt("INTERSTITIALAD", -1));

        CatGridViewActivity b = open("favorite", null);
        // Up navigation finishes at once; the counter value it reaches is not on the schedule.
        b.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(b.isFinishing());

        // The counter reaches 10, which is on the schedule, but the ad-free end time is ten
        // minutes ahead, so no ad shows and the screen closes immediately.
        prefs().edit().putInt("INTERSTITIALAD", 9)
                .putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(10).toString()).commit();
        CatGridViewActivity c = open("favorite", null);
        c.onBackPressed();
        assertTrue(c.isFinishing());
        assertEquals(10, prefs().getInt("INTERSTITIALAD", -1));
    }

    @Test
    public void drawerRowsOpenTheirPages() throws Exception {
        CatGridViewActivity a = open("city", "City Lights");
        DrawerLayout drawer = a.findViewById(R.id.activity_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open only closes the drawer: no exit, not counted.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals(0, prefs().getInt("INTERSTITIALAD", 0));

        // Each drawer row starts its page with the matching CAT extra, Settings opens
        // SettingsActivity, and Home finishes this screen.
        a.findViewById(R.id.options_favorites).performClick();
        assertEquals("favorite", shadowOf(a).getNextStartedActivity().getStringExtra("CAT"));
        a.findViewById(R.id.options_disclaimer).performClick();
        assertEquals("disclaimer", shadowOf(a).getNextStartedActivity().getStringExtra("CAT"));
        a.findViewById(R.id.options_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.options_home).performClick();
        assertTrue(a.isFinishing());
    }
}
