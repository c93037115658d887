package com.evsaro.counting.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.adapter.FlowPagerAdapter;
import com.evsaro.counting.fragments.AboutFragment;
import com.evsaro.counting.fragments.CountFragment2;
import com.evsaro.counting.fragments.FeedbackFragment;
import com.evsaro.counting.fragments.HelpFragment;
import com.evsaro.counting.fragments.SettingsFragment;
import com.evsaro.counting.fragments.WelcomeFragment;
import com.evsaro.counting.server.BackendServer;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs, from the launcher's start as a user does them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        server = AppDriver.startBackend(folder.newFolder("backend"));
        // the user has let the app read the photos
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void splashOpensHomeWithTheBundledConfigurationsTheDefaultSelectedAndTheSubscription() throws Exception {
        // an account signed in on an earlier run, its plan paid for 30 more days
        long expires = System.currentTimeMillis() / 1000 + 30 * 86400;
        JSONObject account = new JSONObject().put("email", "ann@example.com").put("isLoggedIn", true)
                .put("maxCount", "100").put("expirationDate", expires).put("bufferDays", 5);
        RuntimeEnvironment.getApplication().getSharedPreferences("SESSION", 0).edit()
                .putString("__PrefUtils.PREFS_ACCOUNTS__", new JSONObject().put("ann@example.com", account).toString())
                .commit();
        MainActivity activity = AppDriver.startHome();
        AppDriver.snap(activity, "home");
        ViewPager pager = pager(activity);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Pipes", pageName(pager, pager.getCurrentItem()));
        assertEquals("Bars", pageName(pager, pager.getCurrentItem() - 1));
        assertEquals("Pipes", text(activity, R.id.selectedCountingConfig));
        assertEquals(activity.getString(R.string.account_Subscription_Yes) + " "
                + AppUtils.formatDate(activity, expires), text(activity, R.id.txtSubscriptionInfo));
        assertWhole(activity.findViewById(R.id.txtSubscriptionInfo));
        for (int tool : new int[] {R.id.helpTool, R.id.accountTool, R.id.menuTool}) {
            assertWhole(((ViewGroup) activity.findViewById(tool)).getChildAt(1));
        }
    }

    @Test
    public void swipeAndPickAConfigurationKeptAcrossARestart() throws Exception {
        MainActivity activity = AppDriver.startHome();
        ViewPager pager = pager(activity);
        swipe(activity, pager, 0.05f, 0.95f);
        assertEquals("Bars", pageName(pager, pager.getCurrentItem()));
        assertEquals("Pipes", text(activity, R.id.selectedCountingConfig));
        swipe(activity, pager, 0.5f, 0.5f);
        assertEquals("Bars", text(activity, R.id.selectedCountingConfig));
        activity.finish();
        assertEquals("Bars", text(AppDriver.startHome(), R.id.selectedCountingConfig));
    }

    @Test
    public void takeAPhotoOpensItInTheCountScreen() throws Exception {
        MainActivity activity = AppDriver.startHome();
        AppDriver.click(activity.findViewById(R.id.txtTakePicture));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2, camera.requestCode);
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePhoto(photo);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertCountScreenShows(activity, photo);
    }

    @Test
    public void openAnImageFromTheGallery() throws Exception {
        MainActivity activity = AppDriver.startHome();
        AppDriver.click(activity.findViewById(R.id.txtOpenGallery));
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(1, gallery.requestCode);
        // a photo the device's media scanner has listed
        File photo = writePhoto(new File(folder.getRoot(), "DCIM/pipes.jpg"));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo.getPath());
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppDriver.idle();
        assertCountScreenShows(activity, photo);
    }

    @Test
    public void openAnImageFromTheFileExplorer() throws Exception {
        MainActivity activity = AppDriver.startHome();
        // the open options (settings) set to the file explorer
        Preferences.putBoolean(activity, "use_gallery_switch", false);
        Preferences.putBoolean(activity, "use_explorer_switch", true);
        File photo = writePhoto(new File(AppUtils.getCloudRoot(activity), "pipes.jpg"));
        AppDriver.click(activity.findViewById(R.id.txtOpenGallery));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, pick.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick.intent).setup().get();
        AppDriver.idle();
        RecyclerView list = explorer.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(photo.getName())) {
                AppDriver.click(list.getChildAt(i));
            }
        }
        explorer.onOptionsItemSelected(new RoboMenuItem(R.id.action_check));
        assertTrue(explorer.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        AppDriver.idle();
        assertCountScreenShows(activity, photo);
    }

    @Test
    public void theDrawerOpensHelpFeedbackAccountSettingsAboutAndCloses() throws Exception {
        MainActivity activity = AppDriver.startHome();
        Class<?>[] screens = {HelpFragment.class, FeedbackFragment.class, LoginActivity.class,
                SettingsFragment.class, AboutFragment.class, WelcomeFragment.class};
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int item = 0; item < screens.length; item++) {
            AppDriver.click(activity.findViewById(R.id.menuTool));
            AppDriver.frames(activity, Duration.ofSeconds(1));
            assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
            ListView list = activity.findViewById(R.id.right_drawer);
            if (item == 0) {
                AppDriver.snap(activity, "drawer");
            }
            list.performItemClick(list.getChildAt(item), item, item);
            AppDriver.frames(activity, Duration.ofSeconds(1));
            assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
            if (screens[item] == LoginActivity.class) {
                ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
                assertEquals(5, login.requestCode);
                continue;
            }
            assertTrue(screens[item].isInstance(activity.getFragmentManager().findFragmentById(R.id.content)));
            if (item < 5) {
                activity.onBackPressed();
                AppDriver.frames(activity, Duration.ofSeconds(1));
                assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof WelcomeFragment);
            }
        }
    }

    @Test
    public void backTwiceLeavesForTheLauncher() throws Exception {
        MainActivity activity = AppDriver.startHome();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** The text is shown and nothing of it is cut off. */
    private static void assertWhole(View view) {
        TextView text = (TextView) view;
        Rect shown = new Rect();
        assertTrue(text.isShown() && text.getGlobalVisibleRect(shown));
        assertEquals(text.getHeight(), shown.height());
        assertTrue(text.getLayout().getHeight() + text.getTotalPaddingTop() + text.getTotalPaddingBottom() <= text.getHeight());
    }

    private static void assertCountScreenShows(MainActivity activity, File photo) throws Exception {
        AppDriver.snap(activity, "count");
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof CountFragment2);
        assertEquals(photo.getPath(), activity.imageFile.getPath());
        assertEquals(400, activity.bitmap.getWidth());
    }

    /** A photo of a few pale discs on a dark ground, 400 x 300. */
    private static File writePhoto(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        for (int i = 0; i < 5; i++) {
            canvas.drawCircle(60 + 70 * i, 150, 25, paint);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static ViewPager pager(MainActivity activity) {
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
        AppDriver.frames(activity, Duration.ofSeconds(1));
    }

    /**
     * The device's media store as an app built for API 23 sees it (legacy storage): a row keeps
     * its file's path in the DATA column.
     */
    public static final class MediaRows extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            MatrixCursor cursor = new MatrixCursor(columns);
            MatrixCursor.RowBuilder values = cursor.newRow();
            for (String column : columns) {
                values.add(row.get(column));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String pageName(ViewPager pager, int page) {
        return ((FlowPagerAdapter) pager.getAdapter()).flowItems.get(page).name;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
