/*
 * Sets up the contacts and call-log providers under their authorities and resolves the launcher
 * activity from the package manager rather than naming it. It runs that activity through setup,
 * idles the looper, then draws the decor view into a bitmap and writes a PNG. The qualifiers fix
 * the screen size and density the window is laid out at, and native graphics mode makes the draw
 * produce real pixels.
 */
package com.solnevel.ios13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.providers.CallLogProvider;
import host.providers.ContactsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: registers the host's contacts and call-log stand-ins (stubs/), starts the app's
 * launcher activity the way the home screen would and saves a
 * screenshot of its window. Its name doesn't match surefire's default includes, so it only runs with
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dshot=/path/to.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Registered before the activity starts, so its first queries find both providers.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; 393x852dp at xhdpi (2x) gives at most
        // 786x1704 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        File out = new File(System.getProperty("shot", "target/screenshot.png")).getAbsoluteFile();
        // Creates any missing parent folders, so a -Dshot path in a new folder works.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("LaunchApp: " + activityClass.getName() + " " + root.getWidth() + "x"
                + root.getHeight() + " -> " + out);
    }
}
