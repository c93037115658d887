/*
 * Runs the count screen with native graphics so that the counting library and bitmaps behave as on
 * a device. Each test writes a JPEG of discs of given radii into the cloud root, opens it through
 * the file explorer and taps Count. count waits for either the total or the dialog. tap and touch
 * turn fractions of the picture into view coordinates, so checks can be written against the
 * picture's own pixels. Results are read from the total text, MainActivity.tags and the dialogs.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.CustomRadiusController;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The count screen from the app's start: home → open an image → Count. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountScreenTest {

    /**
     * Grants external storage read and write, so that pictures written to the cloud root can be
     * opened through the explorer.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppDriver.startHome();
    }

    /** Opens AppDriver.writeDiscs's photo of discs of these radii from the home screen through the file explorer. */
    private void openImage(int... radii) throws Exception {
        AppDriver.writeDiscs(new File(AppUtils.getCloudRoot(activity), "discs.jpg"), radii);
        AppDriver.openFromExplorer(activity, "discs.jpg");
    }

    /** Taps Count and waits for the total or the screen's dialog. */
    private TextView count() throws Exception {
        AppDriver.click(activity.findViewById(R.id.btnCount));
        TextView total = activity.findViewById(R.id.txtCount);
        // Either outcome ends the wait: a total for a finished count, or a visible dialog for a
        // limit or a failure.
        AppDriver.waitFor(() -> total.getText().length() > 0 || dialogMessage().isShown());
        return total;
    }

    private TextView dialogMessage() {
        return activity.findViewById(R.id.alertDialogMessage);
    }

    /** Taps the image at fractions of its width and height, with real touches on the image view. */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** One touch event on the image view, at fractions of the image's width and height. */
    private void touch(int action, float x, float y) {
        ImageView image = activity.findViewById(R.id.imgMain);
        // Fractions scale by the drawable's intrinsic size, so x=0.5 on a 640 wide picture gives
        // 320. The image matrix then maps that point to view coordinates, so taps follow the
        // scaling the view applies.
        float[] point = {x * image.getDrawable().getIntrinsicWidth(), y * image.getDrawable().getIntrinsicHeight()};
        image.getImageMatrix().mapPoints(point);
        long t = SystemClock.uptimeMillis();
        // Down and up share one time, and each event is followed by idle so the view's handlers
        // run before the next event.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, action, point[0], point[1], 0));
        AppDriver.idle();
    }

    @Test
    public void countShowsTheTotalAndATagOnEveryDisc() throws Exception {
        openImage(20, 20, 20, 20, 20, 20, 20);
        assertEquals("7", count().getText().toString());
        assertEquals(7, activity.tags.size());
        for (int i = 0; i < 7; i++) {
            Tag tag = activity.tags.get(i);
            // Seven discs of radius 20 are expected six per row, 100 px apart, starting at (40,
            // 50) on a 640 × 480 picture. The seventh, i=6, is at x=40/640 and y=150/480, and tag
            // numbers start at 0.
            assertEquals(i + 1 + ". x", (40 + (i % 6) * 100) / 640f, tag.x, 0.01f);
            assertEquals(i + 1 + ". y", (50 + (i / 6) * 100) / 480f, tag.y, 0.01f);
            assertEquals(i, tag.number);
        }
    }

    @Test
    public void moreThanTenWithoutAccountOffersLoginWithTheLimitExtras() throws Exception {
        openImage(20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20);
        // Twelve discs are more than the ten allowed without an account: the total shows
        // count_exceed, yet all twelve tags exist.
        assertEquals(activity.getString(R.string.count_exceed), count().getText().toString());
        assertEquals(12, activity.tags.size());
        assertTrue(dialogMessage().isShown());
        AppDriver.click(activity.findViewById(R.id.alertDialogButton1));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries noAccountCountExceedLogin=1 and a class_name extra.
        assertEquals(1, login.getIntExtra("noAccountCountExceedLogin", 0));
        assertTrue(login.hasExtra("class_name"));
    }

    @Test
    public void failingCountOffersToSendThePhoto() throws Exception {
        // Deleting the selected configuration file makes the count fail.
        assertTrue(new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath,
                activity.getString(R.string.config_filename)).delete());
        openImage(20, 20, 20);
        assertEquals("", count().getText().toString());
        assertEquals(activity.getString(R.string.alg_error_message), dialogMessage().getText().toString());
        TextView send = activity.findViewById(R.id.alertDialogButton1);
        assertEquals(activity.getString(R.string.send_the_photo), send.getText().toString());
        // Send the photo posts feedback, and the wait ends once a file appears in the server's
        // feedback folder.
        AppDriver.click(send);
        File received = new File(device.data, "feedback");
        AppDriver.waitFor(() -> received.list() != null && received.list().length > 0);
    }

    @Test
    public void deletingAndAddingTagsMoveTheTotal() throws Exception {
        openImage(20, 20, 20, 20, 20, 20, 20);
        TextView total = count();
        AppDriver.click(activity.findViewById(R.id.txtDeleteTags));
        // In delete mode, a tap on the first disc's centre (40, 50) removes its tag, taking 7 to
        // 6; two taps in add mode then bring it to 8.
        tap(40 / 640f, 50 / 480f);
        assertEquals("6", total.getText().toString());
        AppDriver.click(activity.findViewById(R.id.txtAddTags));
        tap(0.5f, 0.8f);
        tap(0.7f, 0.8f);
        assertEquals("8", total.getText().toString());
        assertEquals(8, activity.tags.size());
    }

    /** Size offers the shipped Pipes file's ranges (diameters small 10-40, all 20-200); Small counts only the small discs. */
    @Test
    public void calibrationCountsOnlyObjectsOfTheChosenSize() throws Exception {
        // Pipes must be the selected configuration, because its ranges are the ones the size
        // buttons offer.
        assertEquals("Pipes", AppDriver.text(activity, R.id.selectedCountingConfig));
        // Radii 12 and 45 give diameters 24 and 90. Only the three 12s fall in the small range
        // 10-40, while all seven fit within 20-200.
        openImage(12, 45, 12, 45, 45, 12, 45);
        AppDriver.click(activity.findViewById(R.id.mCalibrateToolView));
        assertTrue(activity.findViewById(R.id.scaleToolBar).isShown());
        for (int id : new int[] {R.id.defaultRadiusBtn, R.id.smallRadiusBtn, R.id.mediumRadiusBtn, R.id.largeRadiusBtn}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        AppDriver.click(activity.findViewById(R.id.smallRadiusBtn));
        assertEquals("3", count().getText().toString());
        for (Tag tag : activity.tags) {
            // A tag's radius is a fraction of the picture height, here 12/480.
            assertEquals(12 / 480f, tag.radius, 0.01f);
        }
    }

    @Test
    public void unreadablePictureStaysHomeWithTheDialog() throws Exception {
        // A file with a .jpg name but text content cannot be decoded as a picture.
        Files.write(new File(AppUtils.getCloudRoot(activity), "junk.jpg").toPath(), "not a picture".getBytes());
        AppDriver.openFromExplorer(activity, "junk.jpg");
        assertEquals(activity.getString(R.string.error_loading_image_message_1), AppDriver.dialogMessage());
        assertTrue(AppDriver.content(activity) instanceof WelcomeFragment);
        // After the dialog's neutral button, a real picture opens and counts normally, so the
        // failed load left the screen usable.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        openImage(20, 20, 20);
        assertEquals("3", count().getText().toString());
    }

    /** An area mask smaller or larger than 1024 × 1024 is saved whole: its left half marked, its right half not. */
    @Test
    public void maskOfAnySizeIsSaved() throws Exception {
        openImage(20, 20, 20);
        Paint marked = new Paint();
        marked.setColor(Color.argb(96, 0, 0, 0));
        // 512 and 1100 lie on either side of 1024. Each bitmap is ALPHA_8, with its left half
        // painted at alpha 96.
        for (int size : new int[] {512, 1100}) {
            activity.areaMask.bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
            new Canvas(activity.areaMask.bitmap).drawRect(0, 0, size / 2f, size, marked);
            activity.areaMask.active = true;
            ((CountFragment) AppDriver.content(activity)).saveMaskToFile();
            Bitmap saved = BitmapFactory.decodeFile(activity.getMaskFile().getPath());
            assertEquals(size, saved.getWidth());
            // Pixels are sampled on the bottom row. For size 1100, (275, 1099) lies in the marked
            // half and must read white, while (1099, 1099) does not and must read transparent.
            assertEquals(Color.WHITE, saved.getPixel(size / 4, size - 1));
            assertEquals(Color.TRANSPARENT, saved.getPixel(size - 1, size - 1));
        }
    }

    /** An Exclude stroke along the first row's first two discs leaves them out of the count. */
    @Test
    public void excludedAreaIsNotCounted() throws Exception {
        openImage(20, 20, 20, 20, 20, 20, 20);
        AppDriver.click(activity.findViewById(R.id.txtAreaTools));
        AppDriver.click(activity.findViewById(R.id.toolAreaExclude));
        // The stroke runs along y=50 from x=20 to x=160 in steps of 10. It covers the discs at
        // x=40 and x=140, whose radius of 20 ends at 160, so five discs remain.
        touch(MotionEvent.ACTION_DOWN, 20 / 640f, 50 / 480f);
        for (int x = 20; x <= 160; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x / 640f, 50 / 480f);
        }
        touch(MotionEvent.ACTION_UP, 160 / 640f, 50 / 480f);
        assertEquals("5", count().getText().toString());
        for (Tag tag : activity.tags) {
            // Every remaining tag lies right of x=200 or below y=100, outside the stroked pair.
            assertTrue(tag.x > 200 / 640f || tag.y > 100 / 480f);
        }
    }

    /** A radius controller made in code, not inflated, draws its rings at the radii set. */
    @Test
    public void radiusControllerMadeInCodeDraws() {
        CustomRadiusController controller = new CustomRadiusController(activity);
        controller.setMinValueRadius(20);
        controller.setOptimalValueRadius(30);
        controller.setMaxValueRadius(50);
        // Laying the controller out at 120 × 120 puts its centre at (60, 60).
        controller.layout(0, 0, 120, 120);
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        controller.draw(new Canvas(picture));
        // the min ring, 20 px right of the centre
        assertTrue(Color.alpha(picture.getPixel(80, 60)) > 0);
    }
}
