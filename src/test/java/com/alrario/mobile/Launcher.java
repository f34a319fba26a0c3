/*
 * A JUnit entry point run under Robolectric that starts MainActivity as a home-screen launch
 * would. It then advances the clock in small steps, prints the loaded URL and saves a PNG of the
 * decor view. The order matters: the Firebase provider is set up before the activity, the
 * choreographer is paused before setup, and the screen is drawn only after the clock has advanced.
 */
package com.alrario.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, not a test: launches MainActivity in its host, Robolectric, as Android's
 * launcher would (with the alrario_path extra when -Dalrario.path is given), prints the URL the
 * WebView loaded and writes the screen, mid startup motion, to -Dalrario.screen (PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Android starts the manifest's providers before the app; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.alrario.rider.firebaseinitprovider");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String path = System.getProperty("alrario.path");
        if (path != null) launch.putExtra("alrario_path", path);
        // Frames advance only with the clock, so the screen can be taken during the motion.
        ShadowChoreographer.setPaused(true);
        // The activity is set up only after the choreographer is paused, so no frame runs during
        // setup itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // In small steps, as a running device would; one long idle plays the motion to its end.
        for (int step = 0; step < 16; step++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The printed URL is the last one the WebView was asked to load, such as the captain page
        // named by alrario.path.
        System.out.println(shadowOf(LaunchTest.webView(activity)).getLastLoadedUrl());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Without -Dalrario.screen the image goes to target/screen.png, relative to the working
        // directory.
        String file = System.getProperty("alrario.screen", "target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
