package com.quasavia.uhdwallpaper;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.quasavia.uhdwallpaper.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServerTest {

    @Test
    public void opensOnGalleryTab() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> {
            RecyclerView grid = pager.getChildAt(1).findViewById(R.id.recycler_view);
            return grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        });
    }
}
