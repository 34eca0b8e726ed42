/*
 * Runs the app in Robolectric with native graphics against a local stub server. It starts the
 * splash activity, advances the main looper, and follows the first activity that the splash
 * started, if there is one. It then prints the visible texts and saves a PNG of that screen.
 */
package com.elvetia.attendance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetia.attendance.act.FlashAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): boots the app from its manifest with the stub server, lets the
 * splash run, prints the screen that is up with its texts and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, which is read back through port().
        StubServer server = StubServer.start(0);
        System.setProperty("elvetia.server", "http://127.0.0.1:" + server.port());
        try {
            Activity activity = Robolectric.buildActivity(FlashAct.class).setup().get();
            // Advances the looper clock by 2.5 s, running every main-thread task that falls due
            // within that span.
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
            // Returns null when no activity was started in that time; the screen reported is then
            // the splash itself.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // The intent is passed on so that the started screen receives its extras.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The decor view must already be laid out, since a width or height of 0 makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and target must already exist because
            // FileOutputStream creates no directories.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so GONE and
        // INVISIBLE subtrees print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
