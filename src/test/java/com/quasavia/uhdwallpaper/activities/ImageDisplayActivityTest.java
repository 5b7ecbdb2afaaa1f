/*
 * Drives ImageDisplayActivity under Robolectric against the server ServerTest provides, checking
 * what is shown, what lands in preferences and files, which intents start and how the server's
 * per-wallpaper counters move. Most tests build the activity with open(), which grants storage
 * permissions, creates the Pictures folder and passes WallpaperItem objects built from "id:flag"
 * strings; one test reaches it through a tap in CatGridViewActivity. Work the activity posts runs
 * with idle(), and later results are awaited with waitFor. Counters are read before an action and
 * compared after it, so each check is relative.
 */
package com.quasavia.uhdwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.ServerTest;
import com.quasavia.uhdwallpaper.models.WallpaperItem;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class ImageDisplayActivityTest extends ServerTest {

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots in a static map, and each test has another cache folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The viewer started as ImageGridAdapter's click starts it; items are "id:uhd", id the tapped one. */
    private static ImageDisplayActivity open(String id, String... items) {
        // Robolectric reports ungranted permissions as denied; granting both lets the activity's
        // storage checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The shared storage of a device has its Pictures folder; Robolectric's starts empty.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        ArrayList<WallpaperItem> list = new ArrayList<>();
        for (String item : items) {
            // An item such as "w03:yes" gives id w03 and "yes" as the fourth constructor argument;
            // an item without a colon throws ArrayIndexOutOfBoundsException here.
            String[] f = item.split(":");
            list.add(new WallpaperItem(f[0], "", "100", f[1]));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("IMAGENUM", 0);
        bundle.putString("IMAGEID", id);
        bundle.putSerializable("ARRAY", list);
        // setup() takes the activity through create, start, resume and visible, so its views and
        // first pages exist on return.
        return Robolectric.buildActivity(ImageDisplayActivity.class, new Intent(app(), ImageDisplayActivity.class).putExtras(bundle)).setup().get();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; background threads are not waited for,
        // which is what waitFor covers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager's page that shows wallpaper name. */
    private static View page(ImageDisplayActivity activity, String name) {
        // The pager holds only the pages it has created around the current one, not in adapter
        // order, so the page is found by the text of its name view.
        ViewGroup pager = activity.findViewById(R.id.image_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView nameView = pager.getChildAt(i).findViewById(R.id.imagename_txview);
            if (nameView.getText().toString().equals(name)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + name);
    }

    private static File saved(String file) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/4K Wallpapers/" + file);
    }

    private static void choose(int option) {
        // The dialog from the last click is posted, so the looper is idled before ShadowDialog is
        // asked for it.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(option).performClick();
    }

    private static int favouriteIcon(Activity activity) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, comparable
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensOnTappedWallpaperSwipesCountsViewsAndRevealsName() throws Exception {
        Intent grid = new Intent(app(), CatGridViewActivity.class).putExtra("CAT", "nature");
        CatGridViewActivity gridActivity = Robolectric.buildActivity(CatGridViewActivity.class, grid).setup().get();
        RecyclerView recycler = gridActivity.findViewById(R.id.recycler_view);
        // The second cell being bound means the category list loaded with at least two wallpapers.
        waitFor(() -> recycler.findViewHolderForAdapterPosition(1) != null);
        String tapped = gridActivity.wallpapers.get(1).getName();
        String first = gridActivity.wallpapers.get(0).getName();
        // Both counts are read before the tap, so the later waits look for a rise of at least one
        // from here.
        int views = server.count(tapped, "views");
        int firstViews = server.count(first, "views");
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();

        // Robolectric records the intent the tap started but starts nothing, so the viewer is
        // built from that intent.
        ImageDisplayActivity activity = Robolectric.buildActivity(ImageDisplayActivity.class,
                shadowOf(gridActivity).getNextStartedActivity()).setup().get();
        ViewPager pager = activity.findViewById(R.id.image_viewpager);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> server.count(tapped, "views") >= views + 1);
        ImageView image = page(activity, tapped).findViewById(R.id.view_pager_image_method2);
        waitFor(() -> image.getDrawable() instanceof GlideDrawable); // not the placeholder

        // Three long presses show the name; a long press on it copies it.
        TextView name = page(activity, tapped).findViewById(R.id.imagename_txview);
        // Long presses are counted across calls: after two the name is still GONE, and the third
        // makes it VISIBLE.
        image.performLongClick();
        image.performLongClick();
        assertEquals(View.GONE, name.getVisibility());
        image.performLongClick();
        assertEquals(View.VISIBLE, name.getVisibility());
        name.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(tapped, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A swipe back to the first page counts its view.
        pager.setCurrentItem(0);
        waitFor(() -> server.count(first, "views") >= firstViews + 1);
    }

    @Test
    public void favouriteToggleIsStoredCountedAndShown() throws Exception {
        ImageDisplayActivity activity = open("w03", "w03:yes");
        int favourites = server.count("w03", "favorites");
        // Preferences start empty in each test, so w03 begins unfavoured with the outline icon.
        assertEquals(R.drawable.ic_menu_favorite, favouriteIcon(activity));

        activity.findViewById(R.id.iv_favorite).performClick();
        // The first tap stores a set holding only w03 under FAVORITES in "WALL", swaps in the
        // solid icon and must raise the server's favourites count by exactly one.
        assertEquals(Collections.singleton("w03"), activity.getSharedPreferences("WALL", 0).getStringSet("FAVORITES", null));
        assertEquals(R.drawable.ic_menu_favorite_solid, favouriteIcon(activity));
        waitFor(() -> server.count("w03", "favorites") == favourites + 1);

        activity.findViewById(R.id.iv_favorite).performClick();
        // The second tap leaves an empty set rather than removing the key; with the key gone,
        // getStringSet would return the null default and this line would throw.
        assertTrue(activity.getSharedPreferences("WALL", 0).getStringSet("FAVORITES", null).isEmpty());
        assertEquals(R.drawable.ic_menu_favorite, favouriteIcon(activity));
        // Checked right after the tap: un-favouriting has not lowered the server's count.
        assertEquals(favourites + 1, server.count("w03", "favorites"));
    }

    @Test
    public void downloadOffersSizesSavesOnceAndCounts() throws Exception {
        ImageDisplayActivity activity = open("w01", "w01:yes");
        int downloads = server.count("w01", "downloads");
        activity.findViewById(R.id.floating_download).performClick();
        idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        TextView fhd = choice.findViewById(R.id.options_tx_fhd);
        TextView uhd = choice.findViewById(R.id.options_tx_uhd);
        // The size labels fill in later; each must read its label, a line break, then the size in
        // whole kilobytes, such as "(512 KB)".
        waitFor(() -> fhd.getText().toString().matches("Full HD Image \\n\\(\\d+ KB\\)")
                && uhd.getText().toString().matches("4K Image \\n\\(\\d+ KB\\)"));

        choose(R.id.option_fhd_image);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast names the absolute path of w01_fhd.jpg, the file must be non-empty and the
        // download count must rise by exactly one.
        assertEquals("Image saved as: " + saved("w01_fhd.jpg").getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(saved("w01_fhd.jpg").length() > 0);
        waitFor(() -> server.count("w01", "downloads") == downloads + 1);

        activity.findViewById(R.id.floating_download).performClick();
        // A second full-HD download finds the saved file: the toast says so, and after idling the
        // count has not risen again.
        choose(R.id.option_fhd_image);
        idle();
        assertEquals("Image Already Exists!", ShadowToast.getTextOfLatestToast());
        assertEquals(downloads + 1, server.count("w01", "downloads"));
    }

    @Test
    public void downloadRetriesOnMirrorsThenReportsTheError() throws Exception {
        ImageDisplayActivity activity = open("w02", "w02:no", "w04:no");
        // With images.example down, the download must still save w02, fetched from the full-HD
        // path on mirror.example.
        server.setDown("images.example", true);
        try {
            // No size is chosen before the wait: for this item the tap alone is expected to save
            // the full-HD file.
            activity.findViewById(R.id.floating_download).performClick();
            waitFor(() -> saved("w02_fhd.jpg").exists());
            assertTrue(server.requests().contains("GET http://mirror.example/data/uhdwallpapers/images/Full_HD/w02.jpg"));

            server.setDown("mirror.example", true);
            server.setDown("www.mirror.example", true);
            ((ViewPager) activity.findViewById(R.id.image_viewpager)).setCurrentItem(1);
            activity.findViewById(R.id.floating_download).performClick();
            waitFor(() -> "Error Downloading Image! Report to Developer!".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.requests().contains("GET http://www.mirror.example/data/uhdwallpapers/images/Full_HD/w04.jpg"));
            assertFalse(saved("w04_fhd.jpg").exists());
        } finally {
            // Runs even when an assertion fails, so the three hosts are never left down after this
            // test.
            server.setDown("images.example", false);
            server.setDown("mirror.example", false);
            server.setDown("www.mirror.example", false);
        }
    }

    /** The chooser that a tap on button starts, once the image is in the cache. */
    private static Intent chooser(ImageDisplayActivity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Before the chooser starts, the image must already be in images/w02.jpg under the cache
        // folder.
        assertTrue(new File(activity.getCacheDir(), "images/w02.jpg").length() > 0);
        return chooser;
    }

    @Test
    public void shareSendsContentUriOfTheImage() throws Exception {
        ImageDisplayActivity activity = open("w02", "w02:no");
        Uri uri = Uri.parse("content://com.quasavia.uhdwallpaper.fileprovider/images/w02.jpg");
        for (int i = 0; i < 2; i++) { // the second time from the saved copy
            Intent chooser = chooser(activity, R.id.floating_share);
            assertEquals("Choose an app", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("image/jpeg", send.getType());
            // FLAG_GRANT_READ_URI_PERMISSION lets the app picked in the chooser read the content
            // URI.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void setAsOffersTheAttachDataChooser() throws Exception {
        ImageDisplayActivity activity = open("w02", "w02:no");
        Intent chooser = chooser(activity, R.id.floating_setas);
        assertEquals("Set as:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.parse("content://com.quasavia.uhdwallpaper.fileprovider/images/w02.jpg"), attach.getData());
        assertEquals("image/*", attach.getType());
    }

    @Test
    public void pinchZoomShowsTheChosenQuality() throws Exception {
        ImageDisplayActivity activity = open("w01", "w01:yes");
        activity.findViewById(R.id.floating_pinch_n_zoom).performClick();
        // Choosing 4K starts PinchZoomActivity with the UHD URL on images.example as its PATH
        // extra.
        choose(R.id.option_uhd_image);
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinchZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("http://images.example/images/UHD/w01.jpg", zoom.getStringExtra("PATH"));
        ImageView photo = Robolectric.buildActivity(PinchZoomActivity.class, zoom).setup().get().findViewById(R.id.image_view);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(2160, photo.getDrawable().getIntrinsicWidth()); // the 4K image
    }

    private static ImageDisplayActivity openWithCount(int count, boolean adFree) {
        // adFree puts the ad-free end time ten minutes ahead, otherwise ten minutes past.
        app().getSharedPreferences("WALL", 0).edit().putInt("INTERSTITIALAD", count)
                .putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(adFree ? 10 : -10).toString()).commit();
        return open("w02", "w02:no");
    }

    @Test
    public void backShowsInterstitialOnScheduleUnlessAdFree() throws Exception {
        // Counter 4 with the ad-free time over shows the interstitial, so the activity finishes
        // only after the looper runs, and the counter is then 5.
        ImageDisplayActivity due = openWithCount(4, false);
        due.onBackPressed();
        assertFalse(due.isFinishing()); // the ad is showing
        idle();
        assertTrue(due.isFinishing());
        assertEquals(5, due.getSharedPreferences("WALL", 0).getInt("INTERSTITIALAD", 0));

        // A counter of 5 brings no interstitial, and back finishes at once.
        ImageDisplayActivity notDue = openWithCount(5, false);
        notDue.onBackPressed();
        assertTrue(notDue.isFinishing());

        // Counter 4 during ad-free time also finishes at once.
        ImageDisplayActivity adFree = openWithCount(4, true);
        adFree.onBackPressed();
        assertTrue(adFree.isFinishing());
    }
}
