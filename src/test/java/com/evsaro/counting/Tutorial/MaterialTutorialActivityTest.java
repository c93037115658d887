/*
 * Tests the tutorial that MainActivity starts on its first run. Each test starts the app through
 * AppDriver and takes the tutorial intent from the activities MainActivity started. It then
 * replays that intent into a fresh MaterialTutorialActivity. Helpers page to the last page with
 * the next button, tap a button there, and build whatever activity the tutorial starts. The tests
 * check how the tutorial finishes and which screen the next activity shows.
 */
package com.evsaro.counting.Tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.fragments.FeedbackFragment;
import com.evsaro.counting.fragments.LoginFragment;
import com.evsaro.counting.fragments.SignUpFragment;
import com.evsaro.countpipes.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The tutorial that the app's first run opens over the notice. */
// NATIVE graphics: the same sandbox as the other app tests, so the native counting library loads once
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialTutorialActivityTest {

    @Rule
    public AppDriver.Device device = new AppDriver.Device();

    /**
     * The test expects the pager to be on page 0 after one tap on next and one on skip. It then
     * pages to the last page, where next is hidden, and expects done to finish the tutorial with
     * RESULT_OK.
     */
    @Test
    public void pagesThroughToDone() {
        Intent request = tutorialRequest(AppDriver.start());
        MaterialTutorialActivity tutorial = Robolectric.buildActivity(MaterialTutorialActivity.class, request).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.activity_help_view_pager);
        AppDriver.click(tutorial.findViewById(R.id.activity_next_button));
        AppDriver.click(tutorial.findViewById(R.id.activity_help_skip_textview));
        assertEquals(0, pager.getCurrentItem());
        int last = toLastPage(tutorial);
        assertEquals(last, pager.getCurrentItem());
        assertEquals(View.GONE, tutorial.findViewById(R.id.activity_next_button).getVisibility());

        AppDriver.click(tutorial.findViewById(R.id.activity_tutorial_done));
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    /**
     * One tutorial intent is replayed into two fresh tutorial activities, one per button, so each
     * tap starts from the same first-run state.
     */
    @Test
    public void lastPageOpensLoginOrCreateAccount() {
        Intent request = tutorialRequest(AppDriver.start());
        assertTrue(fromLastPage(request, R.id.tutorialLoginBtn, LoginActivity.class) instanceof LoginFragment);
        assertTrue(fromLastPage(request, R.id.tutorialCreateAccountBtn, LoginActivity.class) instanceof SignUpFragment);
    }

    /**
     * The tutorial intent is taken before logging in, so the different outcome comes from the
     * login state at the moment the last page's button is tapped, not from the intent.
     */
    @Test
    public void lastPageOffersContactUsWhenLoggedIn() throws Exception {
        ActivityController<MainActivity> start = AppDriver.start();
        Intent request = tutorialRequest(start);
        AppDriver.logInFromHome(AppDriver.home(start), device.server, "ann@example.com");
        assertTrue(fromLastPage(request, R.id.tutorialLoginBtn, MainActivity.class) instanceof FeedbackFragment);
    }

    @Test
    public void opensOnTheFirstRunOnly() {
        ActivityController<MainActivity> first = AppDriver.start();
        tutorialRequest(first);
        first.get().finish();
        // more than a day later the notice shows again, without the tutorial
        String twoDaysAgo = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        PreferenceManager.getDefaultSharedPreferences(first.get()).edit().putString("lastrun", twoDaysAgo).apply();
        // This second start shares the same default preferences, so it sees the backdated last run
        // written just above.
        MainActivity later = AppDriver.start().get();
        assertNotNull(later.findViewById(R.id.linkContinueTo));
        // the storage permission is asked for again, and no tutorial started
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(later).getNextStartedActivity().getAction());
    }

    /** The app's first run opens the tutorial over the notice, its pages in tutorial_items. */
    private static Intent tutorialRequest(ActivityController<MainActivity> start) {
        // Takes the next started activity off MainActivity's queue; the assertion fails unless it
        // is the tutorial.
        Intent request = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MaterialTutorialActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    /**
     * Returns the last page's index, not the page count: with 4 pages, `last` is 3 and next is
     * tapped 3 times. This assumes the pager starts on page 0.
     */
    private static int toLastPage(MaterialTutorialActivity tutorial) {
        ViewPager pager = tutorial.findViewById(R.id.activity_help_view_pager);
        int last = pager.getAdapter().getCount() - 1;
        for (int i = 0; i < last; i++) {
            AppDriver.click(tutorial.findViewById(R.id.activity_next_button));
        }
        return last;
    }

    /** Pages to the last page, taps the button there and returns the screen the started activity shows. */
    private static android.app.Fragment fromLastPage(Intent request, int button, Class<? extends Activity> next) {
        MaterialTutorialActivity tutorial = Robolectric.buildActivity(MaterialTutorialActivity.class, request).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.activity_help_view_pager);
        int last = toLastPage(tutorial);
        // the pager's scroll to the page takes its time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page is looked up by tag, with the int boxed to an Integer, so this expects the
        // tutorial to tag each page view with its position.
        AppDriver.click(pager.findViewWithTag(last).findViewById(button));
        assertTrue(tutorial.isFinishing());
        Intent started = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        // The next activity is built from the started intent and idled, so its fragment
        // transactions have been committed before its content is read.
        Activity shown = Robolectric.buildActivity(next, started).setup().get();
        AppDriver.idle();
        return AppDriver.content(shown);
    }
}
