/*
 * Drives the app under Robolectric from the home screen to the save screen before every test, then
 * checks what a save leaves behind: a JPEG in the public Pictures folder, a CSV report in the
 * cloud root and a .cnt under the app's documents folder. The @Before step keeps the activity and
 * the cloud root folder that the tests read. save() taps Save, fills the form if one is showing
 * and waits until the activity has no pending tasks, so every later assertion sees finished files.
 * The @After step restores the default locale because one test changes it.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.AppDriver;
import com.evsaro.counting.MainApp;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Home → open image (the file explorer as open source) → count → edit → save screen → Save, and
 * the saved .cnt opened again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFragmentTest {

    /**
     * Built with both read and write external storage permissions, since these tests write files
     * as well as read the counted image.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    private MainActivity main;
    private File folder;

    @Before
    public void startAndCount() throws Exception {
        main = AppDriver.startHome();
        // Five light discs on dark ground, in the cloud root the first start made (the explorer opens there)
        folder = new File(AppUtils.getCloudRoot(main));
        AppDriver.openAndCount(main, "pipes.jpg", 18, 18, 18, 18, 18);
        // This Next leaves the count for the save screen; save() then taps the same id again,
        // which on that screen acts as Save.
        AppDriver.click(screen(R.id.txtNext));
    }

    @After
    public void stop() {
        // The default locale is JVM-wide, so without this reset a later test would run in the
        // Spanish locale set by saveWritesTheJpegACsvRowAndTheCnt.
        Locale.setDefault(Locale.US);
    }

    /** A view of the screen shown (the activity's own top bar is hidden). */
    private View screen(int id) {
        // The search is limited to R.id.content, so a view with the same id in the activity's
        // hidden top bar is never matched.
        return main.findViewById(R.id.content).findViewById(id);
    }

    private void save() throws Exception {
        AppDriver.click(screen(R.id.txtNext));
        // The form dialog appears only when form options are set to be shown; otherwise the latest
        // dialog is null or a closed one, and the save goes on without a form.
        Dialog form = ShadowDialog.getLatestDialog();
        if (form != null && form.isShowing()) {
            ((EditText) ((LinearLayout) form.findViewById(R.id.formsLinearLayout)).getChildAt(1)).setText("Ann");
            AppDriver.click(form.findViewById(R.id.saveBtn));
        }
        // Saving finishes in background tasks, so waiting for the counter to reach zero keeps the
        // file checks from racing them.
        AppDriver.waitFor(() -> main.pendingTaskCount == 0);
    }

    @Test
    public void saveWritesTheJpegACsvRowAndTheCnt() throws Exception {
        // Settings → Form options: one field, asked for on save
        ((MainApp) main.getApplication()).getPrefs().edit()
                .putString(main.getString(R.string.app_name) + "_form_options", "[{\"label\":\"Operator, shift\",\"value\":\"\"}]")
                .putBoolean("show_form_options_to_save", true).apply();
        save();
        // The language setting switches the default locale; a second save the same day
        Locale.setDefault(new Locale("es"));
        save();

        // Two saves of pipes.jpg were made, and the file checked is the second save's
        // pipes(1).jpg.
        File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pipes(1).jpg");
        assertEquals(480, BitmapFactory.decodeFile(jpeg.getPath()).getHeight());
        File[] csv = folder.listFiles((dir, name) -> name.endsWith(".csv"));
        List<String> lines = Files.readAllLines(csv[0].toPath());
        // One header line plus one row per save gives 3 lines for the two saves.
        assertEquals(3, lines.size());
        // a column name with a comma stays one column when the report is rewritten
        assertTrue(lines.get(0), lines.get(0).endsWith(",File Location,\"Operator, shift\""));
        // The last row, written under the Spanish locale, must still start with the image name,
        // hold the count 5 as a column of its own and end with the form value.
        assertTrue(lines.get(2), lines.get(2).startsWith("pipes,") && lines.get(2).contains(",5,")
                && lines.get(2).endsWith(",Ann"));
        // The .cnt is expected in SavedForEdit under the app's documents folder, named from the
        // app identity string and the image name.
        assertTrue(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "SavedForEdit/" + main.getString(R.string.app_ws_identity) + "_Data_pipes_i0002.cnt").isFile());
    }

    @Test
    public void aJpegThatCannotBeWrittenIsReportedAndTheNextSaveCompletes() throws Exception {
        // A folder where the JPEG should go: the JPEG can't be written there
        File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pipes.jpg");
        assertTrue(jpeg.mkdirs());
        save();
        assertTrue(ShadowToast.showedToast("Image could not be saved!"));

        jpeg.delete();
        // Once the blocking directory is removed, the same save must succeed, which the completion
        // text of notification 1 shows.
        save();
        assertEquals("Save image complete!", shadowOf((NotificationManager) main.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1)
                .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void reopenedCntShowsTheSameTags() throws Exception {
        save();
        // Tags are captured after the save as strings rounded to three decimals, so the comparison
        // after reloading ignores tiny float differences.
        List<String> saved = tags();
        AppDriver.click(screen(R.id.txtBack));
        AppDriver.click(screen(R.id.txtBack));
        // The .cnt brought into the explorer's folder (Robolectric keeps the app's files apart
        // from the storage the explorer walks)
        File cnt = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SavedForEdit").listFiles(
                (dir, name) -> name.endsWith(".cnt"))[0];
        Files.copy(cnt.toPath(), new File(folder, cnt.getName()).toPath());
        // With the tags cleared, the later comparison depends only on what opening the .cnt loads,
        // not on tags left over from the first count.
        main.tags.clear();

        AppDriver.openFromExplorer(main, cnt.getName());

        assertEquals(saved, tags());
        // The expected 5 matches the five discs counted in startAndCount.
        assertEquals("5", ((TextView) screen(R.id.txtCount)).getText().toString());
    }

    @Test
    public void helpFromTheSaveScreenShowsItsPictureAndComesBack() throws Exception {
        AppDriver.click(screen(R.id.menuTool));
        // Drawer item 0 is Help; opened from the save screen, its back label must read Save and it
        // must show Help3.png.
        AppDriver.drawer(main, 0);
        PagesTest.assertHelp(main, main.getString(R.string.save), "Help3.png");
        AppDriver.back(main);
        assertTrue(AppDriver.content(main) instanceof ImageFragment);
    }

    private List<String> tags() {
        List<String> all = new ArrayList<>();
        for (Tag tag : main.tags) {
            // Locale.US keeps the decimal separator a point whatever the default locale is.
            all.add(String.format(Locale.US, "%.3f %.3f %.3f", tag.x, tag.y, tag.radius));
        }
        return all;
    }
}
