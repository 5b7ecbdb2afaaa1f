package com.quasavia.uhdwallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        if (server == null) {
            server = WallpaperServer.start(new File("stubs/server/data"));
            server.useAsProxy();
        }
    }

    /**
     * Runs the main looper, where Volley, Glide and the downloader deliver, until done holds.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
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
}
