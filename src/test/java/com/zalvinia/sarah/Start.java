/*
 * Launches the app the way a launcher does and saves a picture of the screen. The test resolves a
 * MAIN/LAUNCHER intent within the app's own package, then builds and sets up that activity with
 * the intent. It idles the main looper so posted work runs, draws the decor view into a bitmap and
 * writes it as a PNG.
 */
package com.zalvinia.sarah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as a device does: the activity that the manifest's MAIN/LAUNCHER filter names,
 * then writes a picture of its window to target/start.png. Not part of the default test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The first match is used, and the intent gets an explicit component before it is handed
        // to the activity.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        ShadowLooper.idleMainLooper();

        View window = activity.getWindow().getDecorView();
        // Each side is at least 1 px, because a zero-sized bitmap cannot be created when the
        // window was not laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what lets this draw real pixels.
        window.draw(new Canvas(picture));
        File file = new File("target/start.png");
        // The relative path puts the file under the working directory. try-with-resources closes
        // the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; window picture: " + file.getAbsolutePath());
    }
}
