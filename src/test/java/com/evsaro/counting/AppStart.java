package com.evsaro.counting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.Activities.SplashScreenActivity;
import com.evsaro.counting.Tutorial.MaterialTutorialActivity;
import com.evsaro.counting.server.BackendServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the device does, with Robolectric as the device: the backend stand-in
 * on 127.0.0.1, the billing stand-in bound where the store would be, the manifest's launcher,
 * its 1.5 s, then MainActivity and, on the first run, the tutorial over it. A picture of each screen it reaches goes to target/screens/.
 * Run (see README): mvn -q test-compile exec:exec@start
 */
public final class AppStart {

    /**
     * The process exits with status 0 only when every test passed, so a calling build step fails
     * on any failure; each failure's stack trace is printed to stderr first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * JUnitCore has to construct this class itself, so it is public and static; native graphics
     * mode makes the activities draw real pixels for the pictures.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Host {

        @Test
        public void run() throws Exception {
            BackendServer server = AppDriver.startBackend(new File("target/backend-data"));
            StandInBillingService.bind(RuntimeEnvironment.getApplication());
            try {
                Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
                report(AppDriver.snap(splash, "1-splash"));
                // Robolectric's main looper runs delayed work only when its clock is advanced;
                // without these 1500 ms the splash would have started nothing yet.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                // MainActivity is built from the exact intent the splash started, so whatever that
                // intent carries reaches it.
                MainActivity main = Robolectric.buildActivity(MainActivity.class,
                        shadowOf(splash).getNextStartedActivity()).setup().get();
                AppDriver.idle();
                report(AppDriver.snap(main, "2-start"));
                // This returns null when MainActivity started no activity during setup, and in
                // that case no tutorial screen is built.
                Intent tutorial = shadowOf(main).getNextStartedActivity();
                if (tutorial != null) {
                    // the first run opens the tutorial over the notice
                    Activity pages = Robolectric.buildActivity(MaterialTutorialActivity.class, tutorial).setup().get();
                    AppDriver.frames(pages, Duration.ofSeconds(1));
                    report(AppDriver.snap(pages, "2-tutorial"));
                }
                // The continue link is clicked only when the screen has it; a second of frames
                // then lets the next screen settle before its picture is taken.
                if (main.findViewById(com.evsaro.countpipes.R.id.linkContinueTo) != null) {
                    AppDriver.click(main.findViewById(com.evsaro.countpipes.R.id.linkContinueTo));
                    AppDriver.frames(main, Duration.ofSeconds(1));
                    report(AppDriver.snap(main, "3-home"));
                }
            } finally {
                // Runs in `finally`, so the backend is stopped even when a step throws.
                server.stop();
            }
        }

        /**
         * Printing each path lets whoever ran `main` find the pictures in its output.
         */
        private static void report(File picture) {
            System.out.println("screen: " + picture.getPath());
        }
    }
}
