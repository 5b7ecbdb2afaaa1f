/*
 * Launches whatever activity the package manager names as the app's launcher and waits until a
 * view with id grid_image_small appears, then two seconds more. It then draws the window's decor
 * view into a bitmap saved as target/screen.png and prints every visible non-empty text in
 * view-tree order.
 */
package com.quasavia.uhdwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher activity against the server stand-in, waits for the
 * Gallery tab, prints the texts on screen and writes target/screen.png. Not part of the default
 * test run; `mvn -B -q test -Dtest=Start` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line then fails with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final View screen = activity.getWindow().getDecorView();
        waitFor(() -> screen.findViewById(R.id.grid_image_small) != null);
        Thread.sleep(2000);
        waitFor(() -> true);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the draw
        // produce real pixels; quality 100 is ignored for PNG, which is lossless.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
        System.out.println("Screen written to target/screen.png");
    }

    private static void printTexts(View view) {
        // A view with no visible area is skipped together with all of its children.
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
