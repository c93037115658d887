/*
 * Drives MainActivity under Robolectric through AppDriver, with each test starting on wifi at the
 * home screen. Services are switched on through the save options, and a five-disc picture is
 * picked, counted and saved. The checks then wait on files under files/cloud/<service> or count
 * the upload queue. Network type, activity results and the SDK level are set through Robolectric
 * shadows and reflection, so each step runs the app's own code in order: options, pick, count,
 * save.
 */
package com.evsaro.counting.Activities;

import static com.evsaro.counting.AppDriver.click;
import static com.evsaro.counting.AppDriver.idle;
import static com.evsaro.counting.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.evsaro.counting.AppDriver;
import com.evsaro.counting.files.FileNames;
import com.evsaro.counting.fragments.CountScreenFragment;
import com.evsaro.counting.fragments.SavePreferencesFragment;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cloud jobs from the app's start: linking Dropbox in the save options, a save uploading the
 * day's report to each enabled service or queueing it offline, and picking a picture or a .cnt
 * from each service. The stand-ins keep each service's files under files/cloud/<service>.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest {

    /**
     * The folder names under files/cloud, one per service, that cloud() resolves.
     */
    private static final String[] SERVICES = {"dropbox", "drive", "onedrive"};

    /**
     * A device rule built with the storage read permission.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE);
    /**
     * Kept so tests can pause, resume and destroy the activity themselves.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The network is set before the activity starts, so the app begins online.
        onWifi();
        startHome();
    }

    private void startHome() {
        main = AppDriver.start();
        activity = AppDriver.home(main);
    }

    private static void onWifi() {
        onNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private static void onNetwork(int type) {
        // Replaces the active network with a connected one of the given type; tests switch to
        // TYPE_MOBILE mid-test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private SavePreferencesFragment openSaveOptions() {
        AppDriver.openSettings(activity, R.id.saveOptionsBtn);
        return (SavePreferencesFragment) AppDriver.content(activity);
    }

    /** Scrolls the options list to the preference's row, which binds it, and returns its position. */
    private static int scrollTo(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity against the fragment's own Preference; a missing key
            // fails the test.
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                list.setSelection(i);
                idle();
                return i;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void clickPreference(PreferenceFragment fragment, String key) {
        // The click goes through the list with a null view and the position as id, as a tap on
        // that row would.
        int position = scrollTo(fragment, key);
        ((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
        idle();
    }

    /** Taps the Dropbox switch; the sign-in activity runs and the save options resume after it. */
    private void linkDropbox(SavePreferencesFragment options) {
        scrollTo(options, "dropbox_switch_pref");
        click(options.dropboxSwitch);
        // getNextStartedActivity takes the intent the switch sent, and building AuthActivity from
        // it runs the sign-in.
        Robolectric.buildActivity(AuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Pausing and resuming main lets the save options see the return from sign-in.
        main.pause().resume();
        idle();
    }

    /** Saves into the folder structure with Dropbox linked and Google Drive and OneDrive signed in. */
    private void enableAllClouds() throws Exception {
        SavePreferencesFragment options = openSaveOptions();
        // As in linkAndUnlinkDropbox, saving into the folder structure is switched on before
        // linking.
        clickPreference(options, "save_local_folder_structure");
        linkDropbox(options);
        clickPreference(options, "google_drive_switch_pref");
        clickPreference(options, "one_drive_switch_pref");
        // The two sign-ins finish asynchronously; both must be done before leaving.
        waitFor(() -> activity.oneDriveService.get() != null && activity.googleApiClient.isConnected());
        // Two backs: save options to settings, then settings to home.
        AppDriver.back(activity);
        AppDriver.back(activity);
    }

    /** Settings → Open options → the source's switch, then back home. */
    private void openFrom(int switchId) {
        AppDriver.openSettings(activity, R.id.openOptionsBtn);
        click(activity.findViewById(switchId));
        AppDriver.back(activity);
        AppDriver.back(activity);
    }

    /** A picture of five discs. */
    private static File writeImage(File file) throws Exception {
        return AppDriver.writeDiscs(file, 20, 20, 20, 20, 20);
    }

    private File cloud(String service, String path) {
        // Service paths are relative to the app's files directory.
        return new File(activity.getFilesDir(), "cloud/" + service + "/" + path);
    }

    /** Opens a picture from Dropbox, counts it and saves it from the save screen. */
    private void countAndSave() throws Exception {
        openFrom(R.id.openFromDropboxSwitch);
        pickFromDropbox(writeImage(cloud("dropbox", "discs.jpg")));
        click(activity.findViewById(R.id.btnCount));
        // countingPerformed turns true once counting ends.
        waitFor(() -> activity.countingPerformed);
        // The third label is tapped twice: once to leave the count screen, then as the save
        // screen's Next, which saves. The form dialog is off, so onSkip runs.
        click(activity.topBarController.getLabel(2));
        click(activity.topBarController.getLabel(2));
    }

    /** Back to the home screen from the count screen. */
    private void home() {
        // A no-op on the home screen, so the pick helpers may be called from either screen.
        if (AppDriver.content(activity) instanceof CountScreenFragment) {
            AppDriver.back(activity);
        }
    }

    private void pickFromDropbox(File file) {
        home();
        click(activity.findViewById(R.id.txtOpenGallery));
        // The gallery intent is answered with a file Uri into the dropbox folder.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private void pickFromDrive(String path) {
        home();
        click(activity.findViewById(R.id.txtOpenGallery));
        // Drive's picker is started through an IntentSender with request 11, and its result
        // carries a DriveId built from the path.
        assertEquals(11, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(11, Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", new DriveId(path, DriveId.RESOURCE_TYPE_FILE)));
        idle();
    }

    private void pickFromOneDrive(String name, String extension) {
        home();
        click(activity.findViewById(R.id.txtOpenGallery));
        // 0xF0F0 is LinkPicker.REQUEST_CODE; the extras are the ones BundleLink reads, with link
        // pointing into the onedrive folder.
        assertEquals(0xF0F0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).callOnActivityResult(0xF0F0, Activity.RESULT_OK, new Intent().putExtra("name", name)
                .putExtra("extension", extension).putExtra("linkType", "DownloadLink")
                .putExtra("link", Uri.fromFile(cloud("onedrive", name + extension))));
    }

    private String report() {
        // Today's report, named yyyy-MM-dd.csv in the device's locale.
        return saved(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + ".csv");
    }

    /** A file of the save folder as the services keep it. */
    private String saved(String name) {
        // The app name, the device folder, then the file.
        return activity.getString(R.string.app_name) + "/" + AppUtils.getDropboxDeviceFolder(activity) + "/" + name;
    }

    @Test
    public void linkAndUnlinkDropbox() throws Exception {
        SavePreferencesFragment options = openSaveOptions();
        clickPreference(options, "save_local_folder_structure");
        linkDropbox(options);
        assertTrue(options.dropboxSwitch.isChecked());
        // Linking stores a token and turns the switch preference on.
        assertFalse(Preferences.getString(activity, "dropbox-access-token", "").isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dropbox_switch_pref", false));

        // A second tap unlinks: the token is emptied, the preference is turned off and
        // AuthActivity.result is left null.
        click(options.dropboxSwitch);
        assertEquals("", Preferences.getString(activity, "dropbox-access-token", ""));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dropbox_switch_pref", false));
        assertNull(AuthActivity.result);
    }

    @Test
    public void saveUploadsThePhotoAndTheReportToEachEnabledService() throws Exception {
        enableAllClouds();
        countAndSave();
        for (String service : SERVICES) {
            // Uploads are asynchronous, so each service is waited on for both the report and the
            // photo.
            waitFor(() -> cloud(service, report()).exists() && cloud(service, saved("discs.jpg")).exists());
        }
    }

    @Test
    public void onMobileDataASaveIsQueuedUnlessItsSwitchIsOn() throws Exception {
        enableAllClouds();
        // Mobile data is set after linking while use_mobile_data is still off, so the save queues
        // instead of uploading.
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        countAndSave();
        waitFor(() -> activity.pendingTaskCount == 0);
        // Two files, the photo and the report, for each of the three services.
        assertEquals(6, AppUtils.loadUploadQueue(activity).size());

        AppDriver.back(activity);
        home();
        SavePreferencesFragment options = openSaveOptions();
        // Turning use_mobile_data on lets the next save upload over mobile data.
        clickPreference(options, "use_mobile_data");
        AppDriver.back(activity);
        AppDriver.back(activity);
        countAndSave();
        // the second save's photo, and the report with its row
        List<String> rows = Files.readAllLines(new File(activity.getSaveFolder(), new File(report()).getName()).toPath());
        for (String service : SERVICES) {
            // The second save's photo gets the (1) suffix, and each uploaded report must match the
            // local CSV line for line.
            waitFor(() -> cloud(service, saved("discs(1).jpg")).exists() && cloud(service, report()).exists()
                    && Files.readAllLines(cloud(service, report()).toPath()).equals(rows));
        }
    }

    @Test
    public void offlineSaveIsQueuedAndSentOnTheNextStart() throws Exception {
        enableAllClouds();
        // Offline before the save, so nothing can upload.
        AppDriver.offline();
        countAndSave();
        waitFor(() -> activity.pendingTaskCount == 0);
        // the picture and the report, for each service
        assertEquals(6, AppUtils.loadUploadQueue(activity).size());
        for (String service : SERVICES) {
            assertFalse(cloud(service, report()).exists());
        }

        // A full teardown and a fresh start on wifi; the start is what sends the queue.
        main.pause().stop().destroy();
        onWifi();
        startHome();
        for (String service : SERVICES) {
            waitFor(cloud(service, report())::exists);
        }
        // Every queued item is removed once sent.
        waitFor(() -> AppUtils.loadUploadQueue(activity).isEmpty());
    }

    /** Waits until the count screen shows the picture discs.jpg with this many tags. */
    private void waitForCountScreen(int tags) throws Exception {
        // Checking the file name tells the new pick apart from the screen already shown.
        waitFor(() -> activity.tags.size() == tags && activity.imageFile.getName().equals("discs.jpg")
                && AppDriver.content(activity) instanceof CountScreenFragment);
    }

    @Test
    public void picksAPictureAndACntFromEachService() throws Exception {
        // a .cnt as a save writes it, from a count of the picture
        openFrom(R.id.openFromDropboxSwitch);
        pickFromDropbox(writeImage(cloud("dropbox", "discs.jpg")));
        click(activity.findViewById(R.id.btnCount));
        waitFor(() -> activity.countingPerformed);
        // The .cnt holds the five tags of this count. Each service gets a copy beside its picture,
        // so a .jpg pick shows 0 tags and a .cnt pick shows 5.
        File cnt = AppUtils.exportResults(activity);
        for (String service : SERVICES) {
            writeImage(cloud(service, "discs.jpg"));
            Files.copy(cnt.toPath(), cloud(service, "discs.cnt").toPath());
        }

        pickFromDropbox(cloud("dropbox", "discs.jpg"));
        waitForCountScreen(0);
        pickFromDropbox(cloud("dropbox", "discs.cnt"));
        waitForCountScreen(5);

        openFrom(R.id.openFromGoogleDriveSwitch);
        pickFromDrive("discs.jpg");
        waitForCountScreen(0);
        pickFromDrive("discs.cnt");
        waitForCountScreen(5);
        // below SDK 19 a first .cnt from Drive is copied into the public Documents folder
        pickFromDrive("discs.jpg");
        waitForCountScreen(0);
        // Removing the app's own SavedForEdit folder means the next pick finds no earlier copy.
        FileNames.deleteFile(new File(activity.getExternalFilesDir("Documents"), "SavedForEdit"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 18 only for the pick and restored at once.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        pickFromDrive("discs.cnt");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        waitForCountScreen(5);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Documents/SavedForEdit/discs.cnt").isFile());

        // the OneDrive app, whose picker the app opens
        ResolveInfo picker = new ResolveInfo();
        // Registering an app for the picker intent lets LinkPicker's canResolveIntent pass;
        // otherwise nothing would start and the request code check would find no started activity.
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "onedrive.app";
        picker.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("onedrive.intent.action.PICKER"), picker);
        openFrom(R.id.openFromOneDriveSwitch);
        pickFromOneDrive("discs", ".jpg");
        waitForCountScreen(0);
        pickFromOneDrive("discs", ".cnt");
        waitForCountScreen(5);
        // and so is a first .cnt from OneDrive
        pickFromOneDrive("discs", ".jpg");
        waitForCountScreen(0);
        // The public Documents folder is removed too, so the final check proves this pick wrote
        // the file.
        FileNames.deleteFile(new File(Environment.getExternalStorageDirectory(), "Documents"));
        FileNames.deleteFile(new File(activity.getExternalFilesDir("Documents"), "SavedForEdit"));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        // The finally restores SDK_INT even when the wait fails.
        try {
            pickFromOneDrive("discs", ".cnt");
            waitForCountScreen(5);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Documents/SavedForEdit/discs.cnt").isFile());
    }
}
