/*
 * Opens Settings → Save options on a fresh home screen before each test and changes options by
 * tapping their rows in the preference list, so the app's own click handling and listeners run
 * rather than preferences being written directly. tap finds the row whose adapter item is the very
 * Preference for a key, clicks it and idles so that any dialog, toast or preference write has
 * happened. Each test then reads the result where the app reads it: the saved JPEG's pixels, the
 * default SharedPreferences, the cloud root and save folder, or the alert shown.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.files.TextInputDialog;
import com.evsaro.counting.preference.CurrentDateTimeListPreference;
import com.evsaro.counting.preference.FolderStructureListPreference;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;

import java.io.File;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings → Save options, each option read back where the save screen and the app read it. */
@RunWith(RobolectricTestRunner.class)
public class SaveOptionsTest {

    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    private MainActivity activity;
    private SharedPreferences saved;

    @Before
    public void start() {
        activity = AppDriver.startHome();
        AppDriver.openSettings(activity, R.id.saveOptionsBtn);
        saved = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    /** Taps the row of the option with this key, as a user does. */
    private void tap(String key) {
        Preference option = ((SavePreferencesFragment) AppDriver.content(activity)).findPreference(key);
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // Identity comparison works because the adapter's items are the Preference objects
            // themselves.
            if (list().getAdapter().getItem(i) == option) {
                list().performItemClick(null, i, i);
                AppDriver.idle();
                return;
            }
        }
        // A key with no row in the list fails the test with the key as its message.
        throw new AssertionError(key);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedImageWithoutNumbers() throws Exception {
        // The tap flips save_show_numbers from its current value, and the two back taps then leave
        // the settings screens.
        tap("save_show_numbers");
        AppDriver.back(activity);
        AppDriver.back(activity);
        // five white discs counted and saved: no number is drawn into them
        AppDriver.openAndCount(activity, "pipes.jpg", 18, 18, 18, 18, 18);
        AppDriver.click(activity.findViewById(R.id.content).findViewById(R.id.txtNext));
        // The first Next reaches the save screen and the second saves, as in ImageFragmentTest.
        AppDriver.click(activity.findViewById(R.id.content).findViewById(R.id.txtNext));
        AppDriver.waitFor(() -> activity.pendingTaskCount == 0);
        Bitmap photo = BitmapFactory.decodeFile(
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pipes.jpg").getPath());
        for (Tag tag : activity.tags) {
            for (int dx = -6; dx <= 6; dx++) {
                for (int dy = -6; dy <= 6; dy++) {
                    // Tag x and y are scaled by 640 and 480 to pixel positions, and dx and dy from
                    // -6 to 6 cover a 13 by 13 box around each centre whose red channel must stay
                    // above 200.
                    int pixel = photo.getPixel((int) (tag.x * 640) + dx, (int) (tag.y * 480) + dy);
                    assertTrue(Color.red(pixel) > 200);
                }
            }
        }
    }

    @Test
    public void listPreferencesBuiltInCodeHaveNoEntriesYet() {
        // Built directly in code, both list preferences have null entries.
        assertNull(new CurrentDateTimeListPreference(activity).getEntries());
        assertNull(new FolderStructureListPreference(activity).getEntries());
    }

    @Test
    public void galleryOrLocalFolderStaysOn() {
        tap("save_photo_gallery");
        // Turning the gallery off while it is the only save target is refused with a toast, and
        // the value stays true.
        assertEquals(activity.getString(R.string.min_one_option), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.getBoolean("save_photo_gallery", false));
        tap("save_local_folder_structure");
        // Once the local folder is turned on, the gallery can be turned off.
        tap("save_photo_gallery");
        assertFalse(saved.getBoolean("save_photo_gallery", true));
        assertTrue(saved.getBoolean("save_local_folder_structure", false));
    }

    @Test
    public void deviceFolderRenameRenamesOnlyTheLastFolder() {
        tap("save_local_folder_structure");
        File root = new File(AppUtils.getCloudRoot(activity));
        tap("device_folder_name");
        TextInputDialog dialog = (TextInputDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.editText.setText("Lab 2");
        AppDriver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The entry "Lab 2" is stored as Lab2, and only the cloud root's last folder is renamed
        // while its parent stays the same.
        assertEquals(new File(root.getParentFile(), "Lab2").getPath(), AppUtils.getCloudRoot(activity));
        assertEquals("Lab2", AppUtils.getDropboxDeviceFolder(activity));
    }

    @Test
    public void folderStructureSetsTheSaveFolder() {
        tap("save_local_folder_structure");
        tap("folder_structure");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the folder-structure list makes the save folder a subfolder, named after the
        // current year, under the cloud root.
        shadowOf(dialog).clickOnItem(1);
        AppDriver.idle();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(new File(AppUtils.getCloudRoot(activity), year).getPath(), activity.getSaveFolder());
    }

    @Test
    public void cntByEmailIsRefusedWithoutAPlan() {
        tap("save_cnt_email");
        // An account without a plan gets the custom alert, and the option stays off.
        assertTrue(activity.findViewById(R.id.customAlertDialog).isShown());
        assertFalse(saved.getBoolean("save_cnt_email", false));
    }
}
