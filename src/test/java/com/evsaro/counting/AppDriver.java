package com.evsaro.counting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.Activities.SplashScreenActivity;
import com.evsaro.counting.api.ApiClient;
import com.evsaro.counting.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as its host would under Robolectric: the backend stand-in, the launcher's start,
 * the main looper, pictures of screens. Shared by the tests and by {@link AppStart}.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the backend stand-in in a new folder and points the app's API address at it. */
    public static BackendServer startBackend(File dataDir) throws IOException {
        BackendServer server = BackendServer.start(0, dataDir);
        ApiClient.serviceUrl = server.url();
        return server;
    }

    /** The launcher's way in: the splash, its 1.5 s, then the MainActivity it starts. */
    public static ActivityController<MainActivity> start() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** Starts the app, steps past the first-run notice onto the home screen and lets it settle. */
    public static MainActivity startHome() {
        MainActivity activity = start().get();
        View next = activity.findViewById(com.evsaro.countpipes.R.id.linkContinueTo);
        if (next != null) {
            click(next);
        }
        // the home screen names the selected configuration 100 ms after it is shown
        frames(activity, Duration.ofSeconds(1));
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /** Draws the activity's window into target/screens/<name>.png (needs GraphicsMode NATIVE). */
    public static File snap(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /**
     * Lets time pass as on a device, whose display draws the window every frame: a view that
     * scrolls or animates (a pager settling on a page) moves only as it is drawn.
     */
    public static void frames(Activity activity, Duration time) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (long t = 0; t < time.toMillis(); t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
