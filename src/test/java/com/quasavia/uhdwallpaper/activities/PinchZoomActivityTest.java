/*
 * Opens PinchZoomActivity with a PATH extra holding an image URL and checks two things. A failed
 * load shows a toast naming the path and leaves no image. Back shows the interstitial only when
 * the stored counter is due and the ad-free time has ended.
 */
package com.quasavia.uhdwallpaper.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.quasavia.uhdwallpaper.R;
import com.quasavia.uhdwallpaper.ServerTest;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PinchZoomActivityTest extends ServerTest {

    private static PinchZoomActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinchZoomActivity.class).putExtra("PATH", path);
        return Robolectric.buildActivity(PinchZoomActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheDownloadError() throws Exception {
        PinchZoomActivity activity = open("http://images.example/images/UHD/w02.jpg"); // no 4K of w02
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast need only contain the path part UHD/w02.jpg, not the whole URL.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("UHD/w02.jpg"));
        assertNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
    }

    private static PinchZoomActivity openWithCount(int count, boolean adFree) {
        RuntimeEnvironment.getApplication().getSharedPreferences("WALL", 0).edit().putInt("INTERSTITIALAD", count)
                .putString("TOBEENDEDDATENTIME", DateTime.now().plusMinutes(adFree ? 10 : -10).toString()).commit();
        return open("http://images.example/images/Full_HD/w02.jpg");
    }

    @Test
    public void backShowsInterstitialOnScheduleUnlessAdFree() {
        // Counter 4 with the ad-free time over shows the ad, so finishing waits for the looper;
        // counter 5, or counter 4 while ad-free, finishes at once.
        PinchZoomActivity due = openWithCount(4, false);
        due.onBackPressed();
        assertFalse(due.isFinishing()); // the ad is showing
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(due.isFinishing());

        PinchZoomActivity notDue = openWithCount(5, false);
        notDue.onBackPressed();
        assertTrue(notDue.isFinishing());

        PinchZoomActivity adFree = openWithCount(4, true);
        adFree.onBackPressed();
        assertTrue(adFree.isFinishing());
    }
}
