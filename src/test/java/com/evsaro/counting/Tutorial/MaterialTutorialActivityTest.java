package com.evsaro.counting.Tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.fragments.FeedbackFragment;
import com.evsaro.counting.fragments.LoginFragment;
import com.evsaro.counting.fragments.SignUpFragment;
import com.evsaro.countpipes.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The tutorial, started from the running app with its pages in the tutorial_items extra. */
// NATIVE graphics: the same sandbox as the other app tests, so the native counting library loads once
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialTutorialActivityTest {

    @Rule
    public AppDriver.Device device = new AppDriver.Device();

    @Test
    public void pagesThroughToDone() {
        MainActivity main = AppDriver.startHome();
        Intent request = tutorialRequest(main);
        MaterialTutorialActivity tutorial = Robolectric.buildActivity(MaterialTutorialActivity.class, request).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.activity_help_view_pager);
        AppDriver.click(tutorial.findViewById(R.id.activity_next_button));
        AppDriver.click(tutorial.findViewById(R.id.activity_help_skip_textview));
        assertEquals(0, pager.getCurrentItem());
        AppDriver.click(tutorial.findViewById(R.id.activity_next_button));
        AppDriver.click(tutorial.findViewById(R.id.activity_next_button));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, tutorial.findViewById(R.id.activity_next_button).getVisibility());

        AppDriver.click(tutorial.findViewById(R.id.activity_tutorial_done));
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void lastPageOpensLoginOrCreateAccount() {
        MainActivity main = AppDriver.startHome();
        Intent request = tutorialRequest(main);
        assertTrue(fromLastPage(request, R.id.tutorialLoginBtn, LoginActivity.class) instanceof LoginFragment);
        assertTrue(fromLastPage(request, R.id.tutorialCreateAccountBtn, LoginActivity.class) instanceof SignUpFragment);
    }

    @Test
    public void lastPageOffersContactUsWhenLoggedIn() throws Exception {
        MainActivity main = AppDriver.startHome();
        AppDriver.logInFromHome(main, device.server, "ann@example.com");
        assertTrue(fromLastPage(tutorialRequest(main), R.id.tutorialLoginBtn, MainActivity.class) instanceof FeedbackFragment);
    }

    /** The app's way to start the tutorial: its pages, built through their Parcel form. */
    private static Intent tutorialRequest(MainActivity main) {
        ArrayList<TutorialItem> items = new ArrayList<>();
        for (String title : new String[] {"Take a picture", "Check the count", "Save it"}) {
            Parcel parcel = Parcel.obtain();
            parcel.writeString(title);
            parcel.writeString(title + ".");
            for (int value : new int[] {0, -1, -1, -1, -1, 0}) {
                parcel.writeInt(value);
            }
            parcel.setDataPosition(0);
            items.add(TutorialItem.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        main.startActivityForResult(new Intent(main, MaterialTutorialActivity.class).putParcelableArrayListExtra("tutorial_items", items), 1);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Pages to the last page, taps the button there and returns the screen the started activity shows. */
    private static android.app.Fragment fromLastPage(Intent request, int button, Class<? extends Activity> next) {
        MaterialTutorialActivity tutorial = Robolectric.buildActivity(MaterialTutorialActivity.class, request).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.activity_help_view_pager);
        AppDriver.click(tutorial.findViewById(R.id.activity_next_button));
        AppDriver.click(tutorial.findViewById(R.id.activity_next_button));
        // the pager's scroll to the page takes its time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.click(pager.findViewWithTag(2).findViewById(button));
        assertTrue(tutorial.isFinishing());
        Intent started = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(next, started).setup().get();
        AppDriver.idle();
        return AppDriver.content(shown);
    }
}
