/*
 * Every activity made by start is kept in a static list and torn down after each test. Tab lookups
 * go through the support FragmentManager, so a tab's fragment must already exist and have a view.
 * requests counts by substring over the server's whole log, so callers compare counts against a
 * baseline.
 */
package com.quasavia.uhdwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavia.uhdwallpaper.activities.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * What the main-screen tests share: the launched MainActivity, its tabs' lists and the texts on a
 * screen or dialog.
 */
public abstract class MainScreenTest extends ServerTest {

    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    static MainActivity start() {
        // setup takes the activity through create, start and resume, so its views exist and its
        // first loads are under way on return.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Destroyed, the activity's 4 s version check ends quietly instead of reaching a later test. */
    @After
    public void destroyStarted() {
        for (ActivityController<MainActivity> controller : started) {
            // Each controller is paused, stopped and destroyed in that order, matching the
            // lifecycle a real activity goes through.
            controller.pause().stop().destroy();
        }
        // Cleared so the next test does not try to destroy these activities again.
        started.clear();
    }

    static Fragment fragment(MainActivity activity, Class<? extends Fragment> tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f;
            }
        }
        // Fails the test outright instead of returning null for a tab the pager has not created.
        throw new AssertionError(tab + " not in the pager");
    }

    static RecyclerView list(MainActivity activity, Class<? extends Fragment> tab) {
        // getView is null for a fragment whose view is not created, which would throw a
        // NullPointerException here.
        return fragment(activity, tab).getView().findViewById(R.id.recycler_view);
    }

    static boolean filled(RecyclerView list) {
        return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }

    /** The shown texts under root, depth first. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view hides its whole subtree, so none of its texts are returned.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Draws the screen through 800 ms of frames: Robolectric draws none itself, and the drawer
     * slides in its drawing.
     */
    static void drawFrames(MainActivity activity) {
        // 50 frames of 16 ms each give the 800 ms. The 480 by 800 bitmap only receives the
        // drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    static Toolbar toolbar(MainActivity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    static int requests(String script) {
        int n = 0;
        // Substring match: a count includes every earlier test's requests for the same script.
        for (String r : server.requests()) {
            if (r.contains(script)) {
                n++;
            }
        }
        return n;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
