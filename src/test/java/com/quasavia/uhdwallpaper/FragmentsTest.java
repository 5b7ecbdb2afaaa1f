/*
 * Drives the three tabs of the main screen against the shared wallpaper server, checking what each
 * list shows and how many requests reach the server. setDown takes hosts down so the app must use
 * its other hosts or fall into its error state. hostsUp puts every host back after each test,
 * because the server outlives the test. Request counts are always read as a difference from a
 * baseline taken in the same test, since the server's log also holds every earlier test's
 * requests. A pull to refresh is made by calling the layout's listener directly.
 */
package com.quasavia.uhdwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quasavia.uhdwallpaper.activities.CatGridViewActivity;
import com.quasavia.uhdwallpaper.activities.MainActivity;
import com.quasavia.uhdwallpaper.fragment.CategoriesFragment;
import com.quasavia.uhdwallpaper.fragment.GalleryFragment;
import com.quasavia.uhdwallpaper.fragment.TrendingFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import wallpaperserver.WallpaperServer;

public class FragmentsTest extends MainScreenTest {

    /**
     * Runs after each test, even a failing one, so a host left down cannot make a later test's
     * loads fail. The gallery test also calls it mid-test, before its retry.
     */
    @After
    public void hostsUp() {
        for (String host : new String[]{"backup.example", "uhdwallpapers.primary.example", "www.backup.example"}) {
            server.setDown(host, false);
        }
    }

    @Test
    public void categoriesTabListsCategoriesAndOpensThem() throws Exception {
        server.setDown("backup.example", true);
        // Baseline of requests to the primary host's category script. With the backup host down,
        // the assertion below expects exactly one more: the load that fell back to it.
        int fallback = requests("primary.example/script/get_categories.php");
        MainActivity activity = start();
        RecyclerView list = list(activity, CategoriesFragment.class);
        // Loading is asynchronous, so the test waits until row 1 has been bound before it reads
        // the adapter or clicks.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Four rows in all. Row 3, clicked below, opens a store page instead of a category grid.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(fallback + 1, requests("primary.example/script/get_categories.php"));
        assertTrue(texts(list).contains("City Lights"));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back to check its target and extras.
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatGridViewActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("city", grid.getStringExtra("CAT"));
        assertEquals("City Lights", grid.getStringExtra("TITLE"));

        // Row 3 may not be laid out on the test screen yet. Scrolling to it and waiting for its
        // holder makes the click possible.
        list.scrollToPosition(3);
        waitFor(() -> list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("market://details?id=com.example.liveclock",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void galleryTabFillsReloadsAndOffersRetry() throws Exception {
        MainActivity activity = start();
        RecyclerView grid = list(activity, GalleryFragment.class);
        waitFor(() -> filled(grid));
        // One gallery load is 16 items. sent is the baseline for the reload counts that follow.
        assertEquals(16, grid.getAdapter().getItemCount());
        int sent = requests("get_gallery_array.php");

        pull(grid);
        // Waiting on both the count and a filled grid ensures the pull's reply was handled, not
        // just sent.
        waitFor(() -> requests("get_gallery_array.php") == sent + 1 && filled(grid));

        toolbar(activity).getMenu().performIdentifierAction(R.id.options_reload, 0);
        waitFor(() -> requests("get_gallery_array.php") == sent + 2 && filled(grid));

        for (String host : new String[]{"backup.example", "uhdwallpapers.primary.example", "www.backup.example"}) {
            server.setDown(host, true);
        }
        pull(grid);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Retry!"));
        // The failed pull tried three times, once per host taken down: sent + 2 from the earlier
        // reloads, plus 3, gives sent + 5.
        assertEquals(sent + 5, requests("get_gallery_array.php"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Server might be down. Please Try Again after few minutes!"));
        // Hosts must be up before the retry click, or it would fail again. The retry is expected
        // to make exactly one request, reaching sent + 6.
        hostsUp();
        TextView retry = find(activity.getWindow().getDecorView(), TextView.class, "Retry!");
        retry.performClick();
        waitFor(() -> requests("get_gallery_array.php") == sent + 6 && filled(grid));
    }

    @Test
    public void trendingSortFromMenuReloadsWithItsLabel() throws Exception {
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        RecyclerView grid = list(activity, TrendingFragment.class);
        waitFor(() -> filled(grid));
        // Logged requests carry the sort parameter, so each sort order is counted separately by
        // substring.
        int sent = requests("get_trending_order.php sort=views");

        toolbar(activity).getMenu().performIdentifierAction(R.id.most_viewed, 0);
        waitFor(() -> requests("get_trending_order.php sort=views") == sent + 1 && filled(grid));
        // The grid's parent is the SwipeRefreshLayout, and that layout's parent holds the sort
        // label, hence the two getParent calls.
        TextView label = ((View) grid.getParent().getParent()).findViewById(R.id.trend_sortname_cat_name);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Most Viewed", label.getText().toString());
        assertEquals(16, grid.getAdapter().getItemCount());

        toolbar(activity).getMenu().performIdentifierAction(R.id.old_latest, 0);
        // This only checks that some request with the old sort was made, since no baseline was
        // taken for it.
        waitFor(() -> requests("get_trending_order.php sort=old") > 0 && filled(grid));
        assertEquals("OLDEST", label.getText().toString());
    }

    @Test
    public void aNewViewLoadsAFreshListAndAnEmptyReplyLeavesTabsReloadable() throws Exception {
        MainActivity activity = start();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment gallery = fragment(activity, GalleryFragment.class);
        // Both tabs finish their first load before the gallery is detached and re-attached, which
        // rebuilds its view and its list.
        waitFor(() -> filled(list(activity, GalleryFragment.class)) && filled(list(activity, TrendingFragment.class)));
        fm.beginTransaction().detach(gallery).commitNow();
        fm.beginTransaction().attach(gallery).commitNow();
        RecyclerView grid = list(activity, GalleryFragment.class);
        waitFor(() -> filled(grid));
        assertEquals(16, grid.getAdapter().getItemCount());

        RecyclerView trending = list(activity, TrendingFragment.class);
        // Four empty data files give a server whose every reply has no wallpapers, categories,
        // apps or version.
        File none = Files.createTempDirectory("none").toFile();
        for (String data : new String[]{"wallpapers.tsv", "categories.tsv", "more_apps.tsv", "version.tsv"}) {
            new File(none, data).createNewFile();
        }
        WallpaperServer empty = WallpaperServer.start(none);
        try {
            empty.useAsProxy();
            pull(grid);
            pull(trending);
            waitFor(() -> !refreshing(grid) && !refreshing(trending));
        } finally {
            server.useAsProxy();
            empty.stop();
        }
        // Both lists were emptied by the empty replies. Counts are never negative, so the sum is
        // zero only if each count is zero.
        assertEquals(0, grid.getAdapter().getItemCount() + trending.getAdapter().getItemCount());
        // With the shared server back, fresh pulls must refill both lists, showing that an empty
        // reply did not stop the tabs from reloading.
        pull(grid);
        pull(trending);
        waitFor(() -> filled(grid) && filled(trending));
    }

    static boolean refreshing(RecyclerView list) {
        // Relies on the list sitting directly inside a SwipeRefreshLayout; any other parent throws
        // ClassCastException.
        return ((SwipeRefreshLayout) list.getParent()).isRefreshing();
    }

    /** What a pull on the list does: Robolectric cannot run the spinner's animation to its end. */
    static void pull(RecyclerView list) throws Exception {
        // mListener is private in the support library, so it is read by reflection. A renamed
        // field would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }
}
