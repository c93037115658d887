/*
 * Exercises Settings → Configurations from the home screen. Each test starts on the list and
 * changes rows through their checkboxes or opens a file's own screen. The outcome is checked in
 * the list, in the files under the app's data directory, or in the home carousel after two Backs.
 * row finds a row by its shown name, and homeCarousel reads the names the pager adapter holds.
 * Tests that need a signed-in user go home, log in through the server and reopen the list.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.FlowItem;
import com.evsaro.counting.adapter.FlowPagerAdapter;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.countpipes.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.crosswall.lib.coverflow.core.PagerContainer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings → Configurations: the system list, one file's screen, and updates from the backend. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationsTest {

    @Rule
    public AppDriver.Device device = new AppDriver.Device();
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppDriver.startHome();
        AppDriver.openSettings(activity, R.id.txt_configurations);
    }

    private ListView list() {
        return activity.findViewById(R.id.lv_configurations_assets);
    }

    /** The list row showing this name, null if none. */
    private View row(String name) {
        // Only rows the ListView has laid out are searched, so a name scrolled off screen also
        // returns null.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (((TextView) row.findViewById(R.id.txt_file_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private List<String> homeCarousel() {
        // PagerContainer wraps the ViewPager, and its FlowPagerAdapter's flowItems list the
        // carousel pages in order.
        ViewPager pager = ((PagerContainer) activity.findViewById(R.id.pager_container)).getViewPager();
        List<String> names = new ArrayList<>();
        for (FlowItem item : ((FlowPagerAdapter) pager.getAdapter()).flowItems) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void disabledConfigurationLeavesTheHomeCarousel() {
        AppDriver.click(row("Bars").findViewById(R.id.cb_configuration));
        // Two Backs: the first leaves Configurations, the second leaves Settings for the home
        // screen.
        AppDriver.back(activity);
        AppDriver.back(activity);
        assertFalse(homeCarousel().contains("Bars"));
        assertTrue(homeCarousel().contains("Pipes"));
    }

    @Test
    public void lastConfigurationCannotBeDisabled() {
        AppDriver.click(row("Bars").findViewById(R.id.cb_configuration));
        // With Bars off, Pipes is the one file still enabled, so unchecking it is refused: the box
        // stays ticked and the config_warning dialog shows.
        CheckBox pipes = row("Pipes").findViewById(R.id.cb_configuration);
        AppDriver.click(pipes);
        assertTrue(pipes.isChecked());
        assertEquals(activity.getString(R.string.config_warning),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void oneConfigurationLeftOnHomeTakesATouchBesideThePager() {
        for (String name : new String[] {"Bars", "Manual counting", "Contact us"}) {
            AppDriver.click(row(name).findViewById(R.id.cb_configuration));
        }
        AppDriver.back(activity);
        AppDriver.back(activity);
        // A second of frames lets the carousel settle on its single page before the touch.
        AppDriver.frames(activity, Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Pipes"), homeCarousel());
        View container = activity.findViewById(R.id.pager_container);
        long now = SystemClock.uptimeMillis();
        // The press lands at x=1, the container's left edge half way down, beside the single page;
        // the container still selects Pipes.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, container.getHeight() / 2f, 0));
        AppDriver.idle();
        assertEquals("Pipes", AppDriver.text(activity, R.id.selectedCountingConfig));
    }

    @Test
    public void externalEntryStaysEnabledWithoutBundledFiles() {
        // the bundled files gone from the data folder, as an earlier build let the last one be deleted
        new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath, "1_Pipes.dv2").delete();
        new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath, "2_Bars.dv2").delete();
        AppDriver.back(activity);
        AppDriver.click(activity.findViewById(R.id.txt_configurations));
        // With both bundled files gone, unchecking Manual counting is refused with the same
        // warning.
        CheckBox manual = row("Manual counting").findViewById(R.id.cb_configuration);
        AppDriver.click(manual);
        assertTrue(manual.isChecked());
        assertEquals(activity.getString(R.string.config_warning), AppDriver.dialogMessage());
    }

    @Test
    public void signedInUserSeesAFileUnselectedAfterUncheckingIt() throws Exception {
        signIn();
        AppDriver.click(row("Bars").findViewById(R.id.cb_configuration));
        // ll_name opens the file's own screen, where cb_selected must match the unchecked box in
        // the list.
        AppDriver.click(row("Bars").findViewById(R.id.ll_name));
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_selected)).isChecked());
    }

    @Test
    public void signedInUpdateCheckEndsWhenTheBackendDoesNotAnswer() throws Exception {
        signIn();
        // The server is stopped after sign-in, so the update request gets no answer; the test
        // passes only once the progress dialog closes.
        device.server.stop();
        AppDriver.click(activity.findViewById(R.id.txtCheckForUpdates));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.waitFor(() -> !progress.isShowing());
    }

    /** Back home, signs in and opens Settings → Configurations again. */
    private void signIn() throws Exception {
        AppDriver.back(activity);
        AppDriver.back(activity);
        AppDriver.logInFromHome(activity, device.server, "ann@example.com");
        AppDriver.openSettings(activity, R.id.txt_configurations);
    }

    @Test
    public void renameShowsTheNewName() {
        AppDriver.click(row("Bars").findViewById(R.id.ll_name));
        ((TextView) activity.findViewById(R.id.edt_changeable_name)).setText("Rods");
        AppDriver.back(activity);
        assertNull(row("Bars"));
        AppDriver.back(activity);
        AppDriver.back(activity);
        assertTrue(homeCarousel().contains("Rods"));
    }

    @Test
    public void deleteRemovesTheFileButNotTheLastBundledOne() {
        AppDriver.click(row("Bars").findViewById(R.id.ll_name));
        AppDriver.click(activity.findViewById(R.id.txt_delete_file));
        // alertDialogButton1 confirms the deletion, and 2_Bars.dv2 leaves the data folder.
        AppDriver.click(activity.findViewById(R.id.alertDialogButton1));
        assertNull(row("Bars"));
        assertFalse(new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath, "2_Bars.dv2").exists());
        AppDriver.click(row("Pipes").findViewById(R.id.ll_name));
        AppDriver.click(activity.findViewById(R.id.txt_delete_file));
        // For Pipes, now the last bundled file, the dialog shows delete_config_file_message_2
        // instead, and the same button leaves 1_Pipes.dv2 in place.
        assertEquals(activity.getString(R.string.delete_config_file_message_2), AppDriver.text(activity, R.id.alertDialogMessage));
        AppDriver.click(activity.findViewById(R.id.alertDialogButton1));
        assertTrue(new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath, "1_Pipes.dv2").exists());
    }

    @Test
    public void checkForUpdatesFetchesNewerConfigurations() throws Exception {
        // The server's copy of Bars differs from the bundled asset in one quoted value only, so
        // the local file holding that value shows it was replaced.
        String bars = new String(Files.readAllBytes(new File("src/main/assets/2_Bars.dv2").toPath()), StandardCharsets.UTF_8)
                .replace("\"1700000000\"", "\"1800000000\"");
        File configs = new File(device.data, "configs");
        configs.mkdirs();
        Files.write(new File(configs, "2_Bars.dv2").toPath(), bars.getBytes(StandardCharsets.UTF_8));
        // 3_Logs.dv2 carries the same content but must appear in the list as Logs, a file the
        // device did not have.
        Files.write(new File(configs, "3_Logs.dv2").toPath(), bars.getBytes(StandardCharsets.UTF_8));
        AppDriver.click(activity.findViewById(R.id.txtCheckForUpdates));
        // The Logs row appearing marks the end of the update, after which the changed Bars file
        // can be checked.
        AppDriver.waitFor(() -> row("Logs") != null);
        File local = new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath, "2_Bars.dv2");
        assertTrue(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8).contains("1800000000"));
    }
}
