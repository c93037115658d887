/*
 * Robolectric tests of the home screen, each starting from the splash through AppDriver.startHome
 * as the launcher would. Native graphics mode lets snap and frames draw real pixels, so pager
 * scrolling and drawer animations advance as they do on a device. The helpers pager and pageName
 * read the cover-flow pager, swipe feeds it touch events, assertWhole checks text is not clipped,
 * and assertCountScreenShows checks that an opened photo reached the count screen. The storage
 * permissions are granted by the Device rule before each start.
 */
package com.evsaro.counting.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.adapter.FlowPagerAdapter;
import com.evsaro.counting.fragments.AboutFragment;
import com.evsaro.counting.fragments.CountScreenFragment;
import com.evsaro.counting.fragments.FeedbackFragment;
import com.evsaro.counting.fragments.HelpFragment;
import com.evsaro.counting.fragments.SettingsFragment;
import com.evsaro.counting.fragments.WelcomeFragment;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.countpipes.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs, from the launcher's start as a user does them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    // the user has let the app use the photos
    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    @Test
    public void splashOpensHomeWithTheBundledConfigurationsTheDefaultSelectedAndTheSubscription() throws Exception {
        // an account signed in on an earlier run, its plan paid for 30 more days
        long expires = System.currentTimeMillis() / 1000 + 30 * 86400;
        AppDriver.storeAccount(new JSONObject().put("email", "ann@example.com").put("isLoggedIn", true)
                .put("maxCount", "100").put("expirationDate", expires).put("bufferDays", 5));
        MainActivity activity = AppDriver.startHome();
        AppDriver.snap(activity, "home");
        ViewPager pager = pager(activity);
        // Six configurations; the selected page is Pipes and the one before it is Bars.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Pipes", pageName(pager, pager.getCurrentItem()));
        assertEquals("Bars", pageName(pager, pager.getCurrentItem() - 1));
        assertEquals("Pipes", AppDriver.text(activity, R.id.selectedCountingConfig));
        // The subscription line is the Yes string, a space, then the expiry formatted by
        // AppUtils.formatDate.
        assertEquals(activity.getString(R.string.account_Subscription_Yes) + " "
                + AppUtils.formatDate(activity, expires), AppDriver.text(activity, R.id.txtSubscriptionInfo));
        assertWhole(activity.findViewById(R.id.txtSubscriptionInfo));
        // Each tool's second child is its text label, which must be fully visible.
        for (int tool : new int[] {R.id.helpTool, R.id.accountTool, R.id.menuTool}) {
            assertWhole(((ViewGroup) activity.findViewById(tool)).getChildAt(1));
        }
    }

    @Test
    public void anUpdatedAppReplacesOlderBundledConfigurationsAndKeepsOnesWithoutATimestamp() throws Exception {
        // the data an earlier version left: Bars stamped before the bundled one, Pipes with no stamp
        File stored = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + ContentFileStore.unregisteredPath);
        stored.mkdirs();
        // Read from the source assets, a path relative to the test's working directory.
        String bars = new String(Files.readAllBytes(new File("src/main/assets/2_Bars.dv2").toPath()), StandardCharsets.UTF_8);
        // The stored Bars gets a smaller quoted timestamp than the bundled one.
        Files.write(new File(stored, "2_Bars.dv2").toPath(), bars.replace("\"1700000000\"", "\"1600000000\"").getBytes(StandardCharsets.UTF_8));
        String pipes = new String(Files.readAllBytes(new File("src/main/assets/1_Pipes.dv2").toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"timestamp\": \"\\d+\",", "");
        Files.write(new File(stored, "1_Pipes.dv2").toPath(), pipes.getBytes(StandardCharsets.UTF_8));
        // An appVersion value is stored before the start, so this start runs as after an update,
        // as the test's name says.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("appVersion", "1.0.235").commit();
        MainActivity activity = AppDriver.startHome();
        assertEquals("Pipes", AppDriver.text(activity, R.id.selectedCountingConfig));
        // Bars was replaced by the bundled text, while Pipes without a stamp was kept byte for
        // byte.
        assertEquals(bars, new String(Files.readAllBytes(new File(stored, "2_Bars.dv2").toPath()), StandardCharsets.UTF_8));
        assertEquals(pipes, new String(Files.readAllBytes(new File(stored, "1_Pipes.dv2").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void swipeAndPickAConfigurationKeptAcrossARestart() throws Exception {
        MainActivity activity = AppDriver.startHome();
        ViewPager pager = pager(activity);
        // A drag from 5% to 95% of the width moves the pager back to Bars, but selection stays
        // Pipes.
        swipe(activity, pager, 0.05f, 0.95f);
        assertEquals("Bars", pageName(pager, pager.getCurrentItem()));
        assertEquals("Pipes", AppDriver.text(activity, R.id.selectedCountingConfig));
        // Equal fractions make a tap in the middle, which selects the current page.
        swipe(activity, pager, 0.5f, 0.5f);
        assertEquals("Bars", AppDriver.text(activity, R.id.selectedCountingConfig));
        activity.finish();
        // A new start reads the selection back, so it was stored, not just held in the activity.
        assertEquals("Bars", AppDriver.text(AppDriver.startHome(), R.id.selectedCountingConfig));
    }

    @Test
    public void takeAPhotoOpensItInTheCountScreen() throws Exception {
        MainActivity activity = AppDriver.startHome();
        AppDriver.click(activity.findViewById(R.id.txtTakePicture));
        // Request code 2 identifies the camera request in the result that follows.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2, camera.requestCode);
        // the platform makes the file, where its folder exists, and hands the camera the media store's Uri of it
        Cursor output = activity.getContentResolver().query((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(output != null && output.moveToFirst());
        File photo = AppDriver.writeDiscs(new File(output.getString(0)));
        // The result carries no data; the photo is found through the output the app set up before
        // starting the camera.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertCountScreenShows(activity, photo);
    }

    @Test
    public void openAnImageFromTheGallery() throws Exception {
        MainActivity activity = AppDriver.startHome();
        AppDriver.click(activity.findViewById(R.id.txtOpenGallery));
        // a photo the device's media scanner has listed
        File photo = AppDriver.writeDiscs(new File(device.getRoot(), "DCIM/pipes.jpg"));
        assertEquals(1, AppDriver.pickFromGallery(activity, photo).requestCode);
        assertCountScreenShows(activity, photo);
    }

    @Test
    public void openAnImageFromTheFileExplorer() throws Exception {
        MainActivity activity = AppDriver.startHome();
        File photo = AppDriver.writeDiscs(new File(AppUtils.getCloudRoot(activity), "pipes.jpg"));
        // Request code 8, the same key the explorer tests use for home's open image.
        assertEquals(8, AppDriver.openFromExplorer(activity, photo.getName()).requestCode);
        assertCountScreenShows(activity, photo);
    }

    @Test
    public void theDrawerOpensHelpFeedbackAccountSettingsAboutAndCloses() throws Exception {
        MainActivity activity = AppDriver.startHome();
        // Index order follows the drawer rows; index 5, the last row, returns to the welcome
        // screen.
        Class<?>[] screens = {HelpFragment.class, FeedbackFragment.class, LoginActivity.class,
                SettingsFragment.class, AboutFragment.class, WelcomeFragment.class};
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int item = 0; item < screens.length; item++) {
            AppDriver.click(activity.findViewById(R.id.menuTool));
            // Drawer animations move only as frames are drawn, so a second of frames lets it
            // finish opening.
            AppDriver.frames(activity, Duration.ofSeconds(1));
            assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
            ListView list = activity.findViewById(R.id.right_drawer);
            if (item == 0) {
                AppDriver.snap(activity, "drawer");
            }
            list.performItemClick(list.getChildAt(item), item, item);
            AppDriver.frames(activity, Duration.ofSeconds(1));
            assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
            // The account row starts LoginActivity for result with code 5 instead of showing a
            // fragment, so no back press follows.
            if (screens[item] == LoginActivity.class) {
                ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
                assertEquals(5, login.requestCode);
                continue;
            }
            assertTrue(screens[item].isInstance(AppDriver.content(activity)));
            // Rows 0–4 are left with back, which must return to the welcome screen; row 5 already
            // shows it.
            if (item < 5) {
                activity.onBackPressed();
                AppDriver.frames(activity, Duration.ofSeconds(1));
                assertTrue(AppDriver.content(activity) instanceof WelcomeFragment);
            }
        }
    }

    @Test
    public void aDrawerRowOnceTheCloseRowShowsItsOwnEntry() {
        MainActivity activity = AppDriver.startHome();
        ListAdapter adapter = activity.drawerList.getAdapter();
        // A view built without a recycled one, as the reference for the checks below.
        View fresh = adapter.getView(0, null, activity.drawerList);
        // the list hands the close row's view back for the first entry, as on a scroll
        View row = adapter.getView(0, adapter.getView(adapter.getCount() - 1, null, activity.drawerList), activity.drawerList);
        // Visibility of the frame, name and close layouts and the image width must match, so
        // nothing of the close row leaks into the entry.
        for (int id : new int[] {R.id.drawer_frame_layout, R.id.drawer_item_name, R.id.drawer_close_layout}) {
            assertEquals(fresh.findViewById(id).getVisibility(), row.findViewById(id).getVisibility());
        }
        assertEquals(fresh.findViewById(R.id.drawer_item_image).getLayoutParams().width,
                row.findViewById(R.id.drawer_item_image).getLayoutParams().width);
    }

    @Test
    public void backTwiceLeavesForTheLauncher() throws Exception {
        MainActivity activity = AppDriver.startHome();
        activity.onBackPressed();
        // The first back only shows the exit hint and starts nothing; the second starts a
        // HOME-category intent.
        assertEquals(activity.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** The text is shown and nothing of it is cut off. */
    private static void assertWhole(View view) {
        TextView text = (TextView) view;
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part is on screen.
        assertTrue(text.isShown() && text.getGlobalVisibleRect(shown));
        // A visible height equal to the full height means no parent clips the view.
        assertEquals(text.getHeight(), shown.height());
        // The laid-out lines plus top and bottom padding must fit, so no line is cut inside the
        // view.
        assertTrue(text.getLayout().getHeight() + text.getTotalPaddingTop() + text.getTotalPaddingBottom() <= text.getHeight());
    }

    private static void assertCountScreenShows(MainActivity activity, File photo) throws Exception {
        AppDriver.snap(activity, "count");
        assertTrue(AppDriver.content(activity) instanceof CountScreenFragment);
        assertEquals(photo.getPath(), activity.imageFile.getPath());
        // 640 is the width writeDiscs gives every photo, so the full image was decoded.
        assertEquals(640, activity.bitmap.getWidth());
    }

    private static ViewPager pager(MainActivity activity) {
        // The cover-flow PagerContainer wraps the ViewPager that holds the pages.
        return ((me.crosswall.lib.coverflow.core.PagerContainer) activity.findViewById(R.id.pager_container)).getViewPager();
    }

    /** A finger drawn across the pager from one fraction of its width to another (a tap if equal). */
    private static void swipe(MainActivity activity, View view, float from, float to) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = view.getWidth() * (from + (to - from) * i / 10);
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
        // A second of drawn frames lets the pager settle on its page.
        AppDriver.frames(activity, Duration.ofSeconds(1));
    }

    private static String pageName(ViewPager pager, int page) {
        // Pager positions index the adapter's flowItems directly.
        return ((FlowPagerAdapter) pager.getAdapter()).flowItems.get(page).name;
    }

}
