/*
 * Starts one wallpaper server per JVM and routes the app's requests to it. Subclasses get waitFor
 * to drive the main looper and find to search a view tree.
 */
package com.quasavia.uhdwallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wallpaperserver.WallpaperServer;

/**
 * Runs the app against the wallpaper server stand-in: every http://*.example request of the app
 * reaches it through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static WallpaperServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static and checked for null, so the server and its request log are kept
        // across test classes instead of started per class.
        if (server == null) {
            server = WallpaperServer.start(new File("stubs/server/data"));
            server.useAsProxy();
        }
    }

    /**
     * Runs the main looper, where Volley, Glide and the downloader deliver, until done holds.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up with a failure after 15 s. The 20 ms sleep lets background threads progress
        // between idles.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The first view under v whose class is c or, when text is given, a TextView showing text. */
    public static <T extends View> T find(View v, Class<T> c, String text) {
        // When text is given, c must be TextView or a subclass, or the cast throws. The search is
        // depth first and stops at the first match.
        if (c.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), c, text);
            if (found != null) return found;
        }
        return null;
    }
}
