/*
 * Hosts the app's fragments and keeps the state they share for one photo being counted: the
 * decoded, EXIF-rotated bitmap, its size, the normalized tag list, the area mask and the cluster
 * bounds, all in public fields that fragments read and write. Images arrive from the gallery, the
 * camera, a Dropbox chooser, a Drive picker, shared links or .cnt archives, and each goes through
 * loadImagePath, which resets that state before the counting screen opens. Saving writes a daily
 * CSV report and a JPEG. uploadOrQueue then sends each file to Dropbox, Google Drive and OneDrive,
 * or adds it to a persisted queue that the sync methods drain on start, on connect or after
 * sign-in. At startup it also picks the language, loads the logged-in account and checks server
 * time and license.
 */
package com.evsaro.counting.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.evsaro.counting.CountingManager;
import com.evsaro.counting.CustomViews.DrawerItem;
import com.evsaro.counting.Dropbox.CLOUD_STORAGE_TYPE;
import com.evsaro.counting.Dropbox.DbxChooser;
import com.evsaro.counting.Dropbox.DropboxClient;
import com.evsaro.counting.Dropbox.OPERATION_TYPE;
import com.evsaro.counting.Dropbox.QueueItem;
import com.evsaro.counting.Dropbox.UploadTask;
import com.evsaro.counting.MainApp;
import com.evsaro.counting.MaskPainter;
import com.evsaro.counting.adapter.DrawerAdapter;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.BaseRequestModel;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.FilesInfoResponse;
import com.evsaro.counting.data.model.TextResponse;
import com.evsaro.counting.files.FileNames;
import com.evsaro.counting.files.FolderStructure;
import com.evsaro.counting.files.ImageSource;
import com.evsaro.counting.files.SaveImageRequest;
import com.evsaro.counting.fragments.AboutFragment;
import com.evsaro.counting.fragments.CountFragment;
import com.evsaro.counting.fragments.CountScreenFragment;
import com.evsaro.counting.fragments.ErrorDialogCallback;
import com.evsaro.counting.fragments.FeedbackFragment;
import com.evsaro.counting.fragments.HelpFragment;
import com.evsaro.counting.fragments.ImageFragment;
import com.evsaro.counting.fragments.LegalWebViewFragment;
import com.evsaro.counting.fragments.SavePreferencesFragment;
import com.evsaro.counting.fragments.SettingsFragment;
import com.evsaro.counting.fragments.WelcomeFragment;
import com.evsaro.counting.links.LinkHandler;
import com.evsaro.counting.links.LinkItem;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.util.CsvWriter;
import com.evsaro.counting.util.FormField;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;
import com.onedrive.sdk.serializer.ISerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google API client callbacks are implemented here so that a Drive connection (onConnected)
 * drains the Drive upload queue. Most fields are public or static because fragments and the async
 * tasks below read and write them directly.
 */
public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code of the storage permission requests, matched in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 10000;
    /**
     * Default shared preferences, assigned in onCreate. They hold the cloud switches
     * ("dropbox_switch_pref", "google_drive_switch_pref", "one_drive_switch_pref"),
     * "use_mobile_data" and "save_local_folder_structure", which uploadOrQueue and the sync
     * methods read.
     */
    public SharedPreferences preferences;
    public static int sessionCount = 0;
    public static int sessionIndex = 0;
    /**
     * Process-wide cache of the Dropbox token. uploadToDropbox reloads it from preferences only
     * when it is null or empty, while syncDropboxQueue reloads it every time.
     */
    public static String dropboxAccessToken = null;
    /**
     * Tags of the current image, with positions and radius divided by imageWidth/imageHeight (see
     * loadTagsFromJson), so each lies in 0..1 of the image. loadImageFile clears it, the instance
     * state carries it, and saveResults writes its size as the count.
     */
    public ArrayList<Tag> tags = new ArrayList<>();
    /**
     * Created in onCreate before any image loads, because loadImageFile calls areaMask.reset().
     * Its active flag is saved as "isMaskUsed" and passed to ImageFragment as "isUsed". It is null
     * after onDestroy.
     */
    public MaskPainter areaMask = null;
    /**
     * Decoded, EXIF-rotated image. It stays null when decoding fails, and loadImagePath relies on
     * that to stop before opening the counting screen.
     */
    public Bitmap bitmap = null;
    /**
     * Sample size from AppUtils.decodeSampledBitmap's out array. It is updated only when decoding
     * succeeds.
     */
    public int imageSampleSize = 1;
    public File imageFile = null;
    /**
     * saveResults passes savedForEditName, inputFolderName and folderName to writeCsvReport as its
     * savedForEdit, resultImagePath and inputImagePath arguments, in that order. They end up in
     * the report's "\SavedForEdit\", "\ResultsPhotos\" and "\InputPhotos\" cells.
     */
    public String inputFolderName;
    public String savedForEditName;
    public String folderName;
    /**
     * Zoom factor. resetCountState sets it back to 1 for each new image, and a new ImageFragment
     * receives it as "myProgress".
     */
    public float zoomScale = 1.0f;
    /**
     * Pixel size of the rotated bitmap, and 0 before any image. loadTagsFromJson divides tag
     * positions by these, so they must be set before any tags are parsed.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * Percentage read by loadSeekbarProgress (default 100). loadTagsFromJson scales a freshly
     * computed tag radius by it.
     */
    public int seekbarProgress = 0;
    public int scrollY;
    public int scrollX;
    public float scrollOffset;
    public static boolean manualMode = false;
    /**
     * Set once tags have come from a .cnt JSON entry. A parse failure leaves it unchanged.
     */
    public static boolean tagsLoaded = false;
    public static boolean manualCounting = false;
    public static boolean startupFlag = false;
    /**
     * Side output of rotateBitmapByExif: 0, 90, 180 or 270 for the last image rotated.
     */
    public int rotationAngle = 0;
    /**
     * onCreate sets this to an empty JSONObject, then loadCurrentUser replaces it with the first
     * logged-in account. length() == 0 is how onCreate and updateMaxCountLimit detect that no user
     * is logged in.
     */
    public static JSONObject currentUser = null;
    public boolean isSaving;
    public boolean hasPendingUpload;
    /**
     * Count allowance set by updateMaxCountLimit. writeCsvReport writes 0 as the count when the
     * tag list is larger than this.
     */
    public int maxCountLimit;
    public boolean countingPerformed = false;
    /**
     * Cluster bounds. resetCountState zeroes them for each new image, and
     * onSaveInstanceState/onCreate carry them across recreation.
     */
    public int minCluster;
    public int maxCluster;
    public int minVisibleCluster;
    /**
     * Screen-of-origin flags. getSourceType turns them into the "class_name" extra for the login
     * screen.
     */
    public boolean bFromMain;
    public boolean bFromEdit;
    public boolean bFromSetup;
    public boolean bFromSave;
    /**
     * Set from the login screen's "isLoggedOut" extra and carried in the instance state. onResume
     * uses it to drop the image and restart this activity.
     */
    private boolean loggedOut = false;
    /**
     * Holds the OneDrive client once sign-in succeeds. getOneDriveService throws while it is
     * empty, and initOneDriveIfEnabled uses that throw to start authentication.
     */
    public AtomicReference<IOneDriveClient> oneDriveService = new AtomicReference<>();
    /**
     * When true, updateMaxCountLimit adds a tenth (integer division) to the account's maxCount.
     */
    public boolean maxCountBonusEnabled = false;
    public boolean saveVisited = false;
    /**
     * Back presses on the welcome screen. Only onCreate resets it to 0.
     */
    public int exitPressCount;
    public ListView drawerList;
    private DrawerLayout drawerLayout;
    public static FilesInfoResponse serverDv2Files;
    public LinkHandler linkHandler;
    /**
     * Built only while the Drive switch is on, in onCreate or syncGoogleDriveQueue. The Drive
     * calls made with it use blocking await(), so they run only in background tasks.
     */
    public GoogleApiClient googleApiClient;
    public TopBarController topBarController;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Open save/upload tasks. Each task's onPreExecute increments it and its onPostExecute
     * decrements it, and the completion notification is posted only when it returns to 0.
     */
    public int pendingTaskCount = 0;
    public boolean isFromEdit = false;
    public Vibrator vibrator;
    private ApiService serverClient;
    /**
     * Minutes after which the saved server time counts as stale in checkServerTimeIfStale.
     */
    private final int staleMinutes = 15;
    /**
     * Local time, in ticks, of the last successful server-time query, read back from preferences.
     */
    private long latestServerQueryTime = 0;
    public boolean isBusy = false;
    public int radiusIndex = -1;
    public float photoScaleFactor;
    public int originX;
    public int originY;
    public boolean isModified;
    public boolean hasChanges;
    public boolean editVisited;
    public boolean initDrawer = true;
    public boolean languageChanged;
    public int countState;
    public static boolean limitCheckEnabled;
    public static int dateChangeCounter;
    public static int dropboxAuthState;

    /**
     * Queries the server for its time when a network is present. Only an answer without error and
     * with a non-zero time is stored, so any failure leaves the query time unchanged and the next
     * stale check asks again.
     */
    private void syncServerTime() {
        if (AppUtils.isNetworkAvailable(this)) {
            RequestWrapper requestModel = new RequestWrapper(new BaseRequestModel("Test", null, 24));
            serverClient.execute(requestModel, new ResultCallback() {
                @Override
                public final void onResult(BaseResponse result, Throwable throwable) {
                    // A null result means the request failed, and it is ignored. Non-null results
                    // are cast to TextResponse.
                    if (result != null) {
                        TextResponse response = (TextResponse) result;
                        // update server date time
                        if (!response.HasError && 0 != response.ServerDateTime) {
                            // The server time saved here is what onCreate passes to
                            // checkAccountLock when offline. The local query time below is what
                            // checkServerTimeIfStale compares against the 15-minute limit.
                            Preferences.putLong(MainActivity.this, "__PREFS_LAST_SAVED_SERVER_TIME__",
                                    Long.valueOf(response.ServerDateTime));
                            Preferences.putLong(MainActivity.this, "__PREFS_LATEST_QUERY_SERVER_DATE_TIME__",
                                    Long.valueOf(AppUtils.nowTicks()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Triggers syncServerTime when no query was ever stored (0) or the last one is older than
     * staleMinutes. For example, 20 minutes since the last query gives 20 > 15 and a new query,
     * while exactly 15 does not.
     */
    public final void checkServerTimeIfStale() {
        Long lastServerTimeTicks = 0L;
        // get last query time
        latestServerQueryTime = Preferences.getLong(this, "__PREFS_LATEST_QUERY_SERVER_DATE_TIME__");

        if (0 == latestServerQueryTime) {
            syncServerTime();
        } else {
            Date nowDate = new Date();
            Date latestDate = AppUtils.ticksToDate(latestServerQueryTime);
            long vMinutesBetween = AppUtils.minutesBetween(latestDate, nowDate);
            if (vMinutesBetween > staleMinutes) {
                syncServerTime();
            }
        }
    }

    /**
     * Reads the EXIF orientation of the file behind imagePath and rotates the bitmap by 90, 180 or
     * 270 degrees. A missing tag counts as normal, and any other orientation value leaves the
     * bitmap and rotationAngle at 0. Any exception returns the bitmap as it was passed in.
     */
    private Bitmap rotateBitmapByExif(Bitmap bitmap, Uri imagePath) {
        try {
            // This bounds-only decode reads the image header without allocating pixels. Its result
            // is not used by the rotation below.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath.getPath(), options);
            ExifInterface exif = new ExifInterface(imagePath.getPath());
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag is treated as normal. A non-numeric tag makes parseInt throw, and the
            // catch then returns the bitmap unrotated.
            int orientation = (orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL);

            rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = 270;

            // Orientation values other than the three rotations, including mirrored ones, leave
            // rotationAngle at 0 and the bitmap untouched.
            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                Log.d("DyveCountingApp", "*** Image was rotated: " +
                        "   rotationAngle:" + rotationAngle +
                        " width: " + bitmap.getWidth() +
                        " height: " + bitmap.getHeight());
                matrix.postRotate(rotationAngle);
                // The matrix rotates a new filtered bitmap. For 90 and 270 the width and height
                // swap (4000x3000 becomes 3000x4000), which is why loadImageFile reads the size
                // only after this call.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes a bitmap as a JPEG at quality 80 to the request's path on a worker thread. It returns
     * true on success and null rather than false on failure, because onPostExecute tests for null.
     * On success it passes the file to uploadOrQueue when the file sits in the current save
     * folder.
     */
    public final class SaveImageTask extends AsyncTask<SaveImageRequest, Boolean, Boolean> {

        Bitmap bmp;
        String destination;
        boolean fromAutomode;

        @Override
        protected Boolean doInBackground(SaveImageRequest... params) {
            bmp = params[0].bitmap;
            destination = params[0].path;
            fromAutomode = params[0].fromAutoMode;
            try {
                // With a null bitmap or path nothing is written, yet the task still returns true
                // and onPostExecute reports a save.
                if (bmp != null && destination != null) {
                    FileOutputStream out = new FileOutputStream(destination);
                    // compress returns false, rather than throwing, when the stream cannot be written (e.g. full storage)
                    boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    // The stream is flushed and closed before the compress result is checked, so a
                    // failed write still releases the file.
                    out.flush();
                    out.close();
                    if (!written) {
                        return null;
                    }
                }
            } catch (Exception e) {
                Log.e("DyveCountingApp", e.getMessage());
                return null;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Puts up the indeterminate save notification and counts this task before
            // doInBackground starts.
            showSaveProgress();
            pendingTaskCount++;
            Log.d("DyveCountingApp", "firedAsyncTaskNotification=" + pendingTaskCount);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            pendingTaskCount--;
            // The "complete" notification and the upload toast appear only after the last of the
            // overlapping save/upload tasks finishes.
            if (pendingTaskCount == 0) {
                showSaveNotification("Save image complete!");
                // This only shows a toast; the photo's own upload starts below, once it is written.
                if (preferences.getBoolean("save_local_folder_structure", false)) {

                    boolean isDropboxEnabled = preferences.getBoolean("dropbox_switch_pref", false);
                    boolean isGoogleDriveEnabled = preferences.getBoolean("google_drive_switch_pref", false);
                    boolean isOneDriveEnabled = preferences.getBoolean("one_drive_switch_pref", false);
                    if (AppUtils.isNetworkAvailable(MainActivity.this) &&
                            (
                                    isDropboxEnabled
                                            || isGoogleDriveEnabled
                                            || isOneDriveEnabled)) {

                        Toast.makeText(MainActivity.this, "Cloud upload has started!",Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Null is the failure value from doInBackground. Every other result is treated as a
            // written file.
            if (result == null) {
                Toast.makeText(MainActivity.this, "Image could not be saved!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, "Image was saved at: " + destination, Toast.LENGTH_LONG).show();
                Log.d("DyveCountingApp", "Image is saved on SD Card: " + destination);
                // The photo saved into the save folder goes up with the save, as saveResults sends the report
                if (new File(destination).getParentFile().equals(new File(getSaveFolder()))) {
                    uploadOrQueue(new File(destination));
                }
            }
            Log.d("DyveCountingApp", "firedAsyncTaskNotification=" + pendingTaskCount);
        }
    }

    /**
     * Uploads one local file to Google Drive under a folder tree mirroring its path, using
     * blocking Drive calls on the worker thread. .cnt and .csv files are copied byte for byte.
     * Every other file is decoded and re-encoded as a JPEG at quality 80. It always returns true,
     * and onPostExecute drops the file's Drive queue entry.
     */
    public final class GoogleDriveUploadTask extends AsyncTask<java.io.File, Boolean, Boolean> {

        File localFileTemp;

        @Override
        protected Boolean doInBackground(File... params) {
            localFileTemp = params[0];
            // Called here from the worker thread, whereas SaveImageTask calls it in onPreExecute.
            // showSaveProgress posts its notification from its own new thread either way.
            showSaveProgress();
            try {
                Log.d("DyveCountingApp", "Called UploadToGoogleDriveAsyncTask for: " + localFileTemp.getAbsolutePath());

                // create new contents resource
                DriveApi.DriveContentsResult driveContentsResult =
                        Drive.DriveApi.newDriveContents(googleApiClient).await();
                if (!driveContentsResult.getStatus().isSuccess()) {
                    Log.e("DyveCountingApp", "Failed to create new contents.");
                } else {
                    DriveContents driveContents = driveContentsResult.getDriveContents();
                    OutputStream outputStream = driveContents.getOutputStream();
                    ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                    // Report and archive files are sent as raw bytes. Anything else is assumed to
                    // be an image.
                    if (localFileTemp.getAbsolutePath().endsWith(".cnt") || localFileTemp.getAbsolutePath().endsWith(".csv")) {
                        try {
                            outputStream.write(AppUtils.readStreamBytes(new BufferedInputStream(new FileInputStream(
                                    localFileTemp), 65536)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmapToSave = BitmapFactory.decodeFile(localFileTemp.getAbsolutePath(), options);
                        // If the file doesn't decode, bitmapStream stays empty and the Drive file
                        // is created with no content.
                        if (bitmapToSave != null) {
                            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 80, bitmapStream);
                        } else
                            Log.e("DyveCountingApp", "Decode file failed! Image is null!");

                        try {
                            outputStream.write(bitmapStream.toByteArray());
                        } catch (IOException e1) {
                            Log.e("DyveCountingApp", "Unable to write file contents. \n" + e1.getMessage());
                        }
                    }
                    String localFilePath = localFileTemp.getAbsolutePath();
                    // the path relative to the external storage is used as the Drive folder tree
                    String preTitle = localFileTemp.getAbsolutePath().replace(Environment.getExternalStorageDirectory() + "/", "").replace("CountThings", getString(R.string.app_name));
                    DriveContents finalDriveContents = driveContents;

                    // The tree is built starting at the Drive root, with the contents already
                    // written above as the new file's body.
                    createDriveTreeAndUpload(Drive.DriveApi.getRootFolder(googleApiClient).getDriveId(),
                            preTitle, localFilePath, finalDriveContents);

                }
            } catch (Exception e) {
                Log.e("DyveCountingApp", e.getMessage());
            }

            return true;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pendingTaskCount++;
            Log.d("DyveCountingApp", "firedAsyncTaskNotification=" + pendingTaskCount);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // Queue entries are matched by path, operation and provider, so this removes the Drive
            // entry that uploadOrQueue or syncGoogleDriveQueue created for the same absolute path.
            AppUtils.removeQueueItem(MainActivity.this, new QueueItem(localFileTemp.getAbsolutePath(),
                    OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.GOOGLE_DRIVE));
            pendingTaskCount--;
            if (pendingTaskCount == 0) {
                showSaveNotification("Cloud upload complete!");
            }
            Log.d("DyveCountingApp", "firedAsyncTaskNotification=" + pendingTaskCount);
        }
    }

    /**
     * Replaces the progress notification (id 1, the same id showSaveProgress uses) with a plain
     * message. Without a network nothing is posted.
     */
    public final void showSaveNotification(String message) {

        if (AppUtils.isNetworkAvailable(this)) {
            // A progress of (0, 0, false) removes the progress bar from the reused builder.
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText(message);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Used by initOneDriveIfEnabled. When OneDrive sign-in succeeds and the save preferences
     * screen is open, this turns its OneDrive switch and preference on and shows the up-to-date
     * status.
     */
    public final ICallback<Void> oneDriveInitCallback = new ErrorDialogCallback(this) {
        @Override
        public final void success(Object param) {
            Log.d("DyveCountingApp", "OneDrive Service Created!");
            FragmentManager fm = getFragmentManager();
            SavePreferencesFragment fragment = (SavePreferencesFragment) fm.findFragmentByTag(SavePreferencesFragment.class.getName());
            if (fragment != null) {
                fragment.preferences.edit().putBoolean("one_drive_switch_pref", true).apply();
                if (fragment.oneDriveSwitch != null)
                    fragment.oneDriveSwitch.setChecked(true);
                fragment.showOneDriveUpToDate();
            }
        }
    };

    public MainActivity() {

    }

    /**
     * Starts a Dropbox UploadTask for the file. With no stored token nothing happens, and the file
     * is not queued.
     */
    public final void uploadToDropbox(File file) {

        if (dropboxAccessToken == null || dropboxAccessToken.isEmpty())
            dropboxAccessToken = Preferences.getString(this, "dropbox-access-token", "");

        if (!dropboxAccessToken.isEmpty())
            new UploadTask(DropboxClient.getClient(dropboxAccessToken), file, this).execute();
    }

    /**
     * Modal alert. The dialog can be closed only by its OK button, which cancels it.
     */
    private void showErrorDialog(String message, String title) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setNeutralButton(getString(R.string.ok),
                        new MainActivity.OkOnClickListener())
                .create().show();
    }

    private class OkOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Shows a non-cancellable dialog once the expiry date is within seven days of today, offering
     * to extend the plan or be reminded later.
     */
    void showPlanExpiryWarning(String dateFormat, Date expiryDate) {
        try {
            // Formatting and re-parsing today with the same pattern drops the time fields the
            // pattern lacks, so the comparison is at the pattern's resolution, for example whole
            // days for a date-only pattern.
            String today = new SimpleDateFormat(dateFormat).format(new Date());
            Date todayDate = new SimpleDateFormat(dateFormat).parse(today);
            // Adding 7 days to today and checking it is after expiry means the warning starts in
            // the last week before the expiry date.
            if (AppUtils.addDays(todayDate, 7).after(expiryDate)) {
                long daysLeft = AppUtils.daysBetween(expiryDate, todayDate);
                if (daysLeft > 0L) {
                    // The dialog appears only for a positive daysLeft. The unit reads "day" for
                    // exactly 1 and "days" otherwise.
                    String message = new StringBuilder()
                            .append(getString(R.string.plan_expires)).append(" ")
                            .append(daysLeft)
                            .append(1L == daysLeft ? " " + getString(R.string.day)
                                    : " " + getString(R.string.days)).toString();
                    new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                            .setPositiveButton(getString(R.string.extend_plan), new LoginPromptOnClickListener(this))
                            .setNeutralButton(getString(R.string.remind_me_later), new CancelOnClickListener(this))
                            .create().show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unzips a .cnt archive into SavedForEdit and feeds each entry in, images first. Image entries
     * go to loadImagePath, and every other entry is decrypted and parsed as tag JSON. The image has
     * to be handled before the JSON: loadImageFile clears tags and sets the dimensions the JSON
     * positions are divided by.
     */
    void importCntFile(File cnt) {

        // The archive is unpacked under the app's external Documents folder in SavedForEdit, the
        // same folder CntDownloadTask downloads into.
        File saveFolder = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "/SavedForEdit/");
        if (!saveFolder.exists()) {
            saveFolder.mkdir();
        }
        File expanded = FileNames.unzip(saveFolder, cnt); // This returns the extracted folder

        // If the unzip result isn't a directory, nothing is imported and no message is shown.
        if (expanded.isDirectory()) {
            File[] files = expanded.listFiles();
            // The comparator puts images first. For example, [tags.json, photo.jpg] becomes
            // [photo.jpg, tags.json], so the image sets imageWidth/imageHeight and clears tags
            // before the JSON is read.
            Arrays.sort(files, (a, b) -> Boolean.compare(FileNames.isImage(b), FileNames.isImage(a)));
            for (File file : files) {

                // Each image entry goes through the full load, which also opens the counting
                // screen. A second image in the same archive would reset the tags again.
                if (FileNames.isImage(file))
                    loadImagePath(file.getAbsolutePath());
                else {
                    // Non-image entries are read as text and decrypted before being parsed as
                    // JSON.
                    loadTagsFromJson(CountingManager.decryptString(FileNames.readFile(file.getPath())));
                }
            }
        }
    }

    /**
     * Parses a decrypted .cnt JSON into tags, using the image size set by the preceding image
     * load. getString/getInt throw when a key is missing, so a missing key makes the catch skip
     * the rest and leaves the tags added so far in the list.
     */
    private void loadTagsFromJson(String jsonMessage) {

        try {
            // ImgName, DisplayedMinClusterIndex and ImgRotationAngle must be present, or the whole
            // load stops here, although their values go no further.
            JSONObject jsonObject = new JSONObject(jsonMessage);
            String path = jsonObject.getString("ImgName");
            int minCluster = jsonObject.getInt("DisplayedMinClusterIndex");
            double rotationAngle = jsonObject.getDouble("ImgRotationAngle");

            JSONArray tagList = jsonObject.getJSONArray("Items");
            int averageRadius = 0;
            for (int i = 0; i < tagList.length(); i++) {
                JSONObject object = tagList.getJSONObject(i);

                // Pos holds "x,y" in pixels of the image the .cnt was made for.
                List<String> dots = Arrays.asList(object.getString("Pos").split(","));
                int type = object.getInt("Type");
                int clusterIndex = object.getInt("ClusterIndex");
                int color = object.getInt("Color");
                // Each item's Radius takes precedence. When it is empty or 0, the top-level Radius
                // of the document is used instead.
                String str = object.optString("Radius");
                float radius;
                if (!str.isEmpty())
                    radius = Float.valueOf(str);
                else
                    radius = 0;

                // An item radius of 0 also triggers the fallback, not only a missing one.
                if (0 == radius)
                    radius = Float.valueOf(jsonObject.optString("Radius"));
                // Compound assignment to an int truncates on each step. For radii 10.6 and 10.6,
                // the sum goes 0 → 10 → 20.
                averageRadius += radius;
                str = object.getString("Label");

                if (str.isEmpty())
                    str = "0";
                int number = Integer.valueOf(str);
                // Normalizes to 0..1. For example, Pos "500,300" on a 1000x600 image gives 0.5 and
                // 0.5.
                float pointX = (Float.valueOf(dots.get(0)) / imageWidth);
                float pointY = (Float.valueOf(dots.get(1)) / imageHeight);
                // The radius is divided by the height only. For example, 12 px on a 600 px tall
                // image gives 0.02.
                float realRadius = radius / imageHeight;

                // The last argument is true for labels up to 100. An empty Label was mapped to "0"
                // above, so it also counts as true.
                Tag tag = new Tag(pointX, pointY, realRadius, clusterIndex, number, number <= 100);
                tags.add(tag);
            }
            tagsLoaded = true;
            // The shared tag radius is computed only while it is still 0. An existing value from
            // an earlier image is kept.
            if (CountFragment.tagRadius == 0) {
                // Rounded average. For example, a total of 45 over 4 items gives 11.25 + 0.5,
                // which casts to 11. With no items, 0/0.0 is NaN and casts to 0.
                CountFragment.tagRadius = (int) ((double) averageRadius / tagList.length() + 0.5);
                // Scales by the seek bar percentage with integer arithmetic. For example, 11 * 50
                // / 100 gives 5.
                if (seekbarProgress != 0) {
                    CountFragment.tagRadius = CountFragment.tagRadius * seekbarProgress / 100;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the stored account whose isLoggedIn is true, makes it currentUser and loads it into
     * UserSession. If none is found, currentUser stays the empty object onCreate set.
     */
    private void loadCurrentUser() {

        try {
            String str = Preferences.getString(this, "__PrefUtils.PREFS_ACCOUNTS__", "");
            Log.d("app", "Populate json init::: " + str);
            if (!str.isEmpty()) { // accounts loaded successfully
                JSONObject rootObject = new JSONObject(str);
                // Accounts are a JSON object keyed by account. The first logged-in entry in key
                // order wins, and scanning stops there.
                Iterator<String> keys = rootObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (rootObject.get(key) instanceof JSONObject) {
                        JSONObject j = ((JSONObject) rootObject.get(key));
                        Log.d("json", key + " : " + j);
                        // getBoolean throws for an account without isLoggedIn. The catch then ends
                        // the whole scan, even if later accounts exist.
                        if (j.getBoolean("isLoggedIn")) {
                            UserSession.getInstance();
                            UserSession.loadFromJson(j);
                            currentUser = j;
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the fragment in R.id.content, tagged with its class name. That tag is what the
     * findFragmentByTag(X.class.getName()) lookups throughout this class rely on. Returns the
     * transaction id.
     */
    public final int replaceFragment(Fragment f)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction tx = fm.beginTransaction().replace(R.id.content, f, f.getClass().getName());
        // Allowing state loss lets this run after onSaveInstanceState, for example from an async
        // task's onPostExecute, at the price that the change may not survive recreation.
        return tx.commitAllowingStateLoss();

    }

    /**
     * Closes the right-hand drawer list.
     */
    public final void closeDrawer() {
        drawerLayout.closeDrawer(drawerList);
    }

    public final void uncheckDrawerItem(int index) {
        drawerList.setItemChecked(index, false);
    }

    /**
     * The error path forwards the error to callback, then turns the OneDrive switch preference and
     * the visible switch off. The success path stores the service, notifies callback, and then
     * drains the OneDrive queue, which needs the service to be set. Every provider from
     * clientConfig must be copied onto the client builder before creation is started in the
     * background.
     */
    public final synchronized void authenticateOneDrive(Activity mainActivity, final ICallback<Void> callback) {

        // Wraps the caller's callback so that both outcomes also update this activity's OneDrive
        // state and the save preferences screen.
        ErrorDialogCallback oneDriveCallback = new ErrorDialogCallback(mainActivity) {

            @Override
            public final void failure(ClientException error) {
                callback.failure(error);
                FragmentManager fm = getFragmentManager();
                SavePreferencesFragment fragment = (SavePreferencesFragment) fm.findFragmentByTag(SavePreferencesFragment.class.getName());
                if (fragment != null) {
                    fragment.preferences.edit().putBoolean("one_drive_switch_pref", false).apply();
                    if (fragment.oneDriveSwitch != null)
                        fragment.oneDriveSwitch.setChecked(false);
                }
            }

            // The client must be stored before syncOneDriveQueue runs, because that method checks
            // oneDriveService and returns early without it.
            @Override
            public final void success(Object param) {
                IOneDriveClient serviceTemp = (IOneDriveClient) param;
                oneDriveService.set(serviceTemp);
                callback.success(null);
                syncOneDriveQueue();
            }
        };

        // Builds the client from the SDK's default configuration with this activity's
        // OneDriveConfig as authenticator.
        final OneDriveClient.Builder onedriveBuilder = new OneDriveClient.Builder();
        final OneDriveConfig authenticator = new OneDriveConfig(this);

        final IClientConfig clientConfig = DefaultClientConfig.createWithAuthenticator(authenticator);

        // SDK logging at debug level applies to the logger copied to the builder below.
        clientConfig.getLogger().setLoggingLevel(LoggerLevel.Debug);

        // Pass the authenticator to the client builder
        final IAuthenticator authProvider = clientConfig.getAuthenticator();
        onedriveBuilder.authenticator(authProvider);

        // update other fields
        final IExecutors executors = clientConfig.getExecutors();
        onedriveBuilder.executors(executors);

        final IHttpProvider httpProvider = clientConfig.getHttpProvider();
        onedriveBuilder.httpProvider(httpProvider);

        final ILogger logger = clientConfig.getLogger();
        onedriveBuilder.logger(logger);

        final ISerializer serializer = clientConfig.getSerializer();
        onedriveBuilder.serializer(serializer);

        // Execute the task in the background
        onedriveBuilder.loginAndBuildClient(mainActivity, oneDriveCallback);
    }

    /**
     * Fires after connect() finishes, including the connect started after a successful sign-in,
     * and drains the queued Drive uploads.
     */
    @Override
    public final void onConnected(Bundle connectionHint) {
        // Called whenever the API client is connected.
        Log.i("DyveCountingApp", "API client connected.");
        syncGoogleDriveQueue();
    }

    @Override
    public final void onConnectionSuspended(int i) {

        Log.i("DyveCountingApp", "GoogleApiClient connection suspended");
    }

    /**
     * With no resolution, the platform's localized error dialog is shown. Otherwise the resolution
     * activity, for example account sign-in, is started.
     */
    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        Log.i("DyveCountingApp", "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
            // show the localized error dialog.
            int resultCode = result.getErrorCode();
            GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode).show();
            return;
        }
        // The failure has a resolution. Resolve it.
        try {
            result.startResolutionForResult(this);
        } catch (IntentSender.SendIntentException e) {
            Log.e("DyveCountingApp", "Exception while starting resolution activity", e);
        }
    }

    /**
     * Walks the slash-separated title one segment at a time under drivePatentId, reusing an
     * existing non-trashed folder of that name or creating it, and writes the last segment as the
     * file. For "A/B/c.jpg" it finds or creates A under the root, then B under A, then c.jpg in B.
     * All calls block with await(), so it must run off the UI thread.
     */
    public final void createDriveTreeAndUpload(DriveId drivePatentId, String title, String filePath,
            DriveContents body) {

        // The loop ends after the file step or on a break when a folder can't be created. Reused
        // folders are handled by the recursive call and return.
        while (drivePatentId != null && title != null) {
            int pathDelimeter = title.indexOf('/');
            if (pathDelimeter >= 0) {

                String folderTitle = title.substring(0, pathDelimeter);

                // fetch only the folders with this title under the parent id
                ArrayList<Filter> listFilter = new ArrayList<>();
                // The query combines parent, exact title and the Drive folder MIME type, so files
                // with the same name are not mistaken for folders.
                listFilter.add(Filters.in(SearchableField.PARENTS, drivePatentId));
                listFilter.add(Filters.eq(SearchableField.TITLE, folderTitle));
                listFilter.add(Filters.eq(SearchableField.MIME_TYPE,
                        "application/vnd.google-apps.folder"));
                Query query = new Query.Builder()
                        .addFilter(Filters.and(listFilter)).build();

                DriveApi.MetadataBufferResult queryResult =
                        Drive.DriveApi.query(googleApiClient, query).await();

                if (queryResult != null && queryResult.getStatus().isSuccess()) {
                    MetadataBuffer localMetadataBuffer = null;
                    try {
                        localMetadataBuffer = queryResult.getMetadataBuffer();
                        for (Metadata item : localMetadataBuffer) {
                            // Trashed matches are skipped, so a folder in the trash gets a fresh
                            // copy instead of being reused.
                            if (!item.isTrashed() && item.getTitle().equals(folderTitle)) {
                                Log.d("DyveCountingApp", "Call createTreeAndUploadBlocking recurs");
                                // Continues with the rest of the path inside the found folder. The
                                // buffer is still released by the finally on the way out.
                                createDriveTreeAndUpload(item.getDriveId(), title.substring(pathDelimeter + 1), filePath, body);
                                return;
                            }
                        }
                    } finally {
                        // Metadata buffers hold resources until released, which is why both query
                        // paths release them in finally.
                        if (localMetadataBuffer != null)
                            localMetadataBuffer.release();
                    }
                }

                MetadataChangeSet childChangeSet = new MetadataChangeSet.Builder().setTitle(folderTitle)
                        .setMimeType("application/vnd.google-apps.folder").build();

                // Reached when no usable folder was found or the query failed, so a failed query
                // also leads to a new folder.
                DriveFolder.DriveFolderResult folderResult = drivePatentId.asDriveFolder().createFolder(googleApiClient, childChangeSet).await();

                DriveFolder localFolder;
                if (folderResult != null && folderResult.getStatus().isSuccess()) {
                    localFolder = folderResult.getDriveFolder();
                } else {
                    localFolder = null;
                }
                if (localFolder == null) {
                    // If folder creation fails, the upload stops here. Neither this method nor the
                    // calling task queues it again.
                    break; // creation failed
                }

                DriveResource.MetadataResult metadataResult = localFolder.getMetadata(googleApiClient).await();
                if (metadataResult == null || !metadataResult.getStatus().isSuccess()) {
                    break;
                }
                Log.d("DyveCountingApp", "Call createTreeAndUploadBlocking recurs");
                // The loop continues under the new folder with the remainder of the path, instead
                // of recursing.
                drivePatentId = metadataResult.getMetadata().getDriveId();
                title = title.substring(pathDelimeter + 1);
            } else {
                Log.d("DyveCountingApp", "reached last path item - probably file name. CREATE FILE WITH patentID AND QUIT.");
                MetadataChangeSet changeSet;

                // The MIME type follows the extension: .cnt as zip, .csv as a spreadsheet, and
                // everything else as JPEG, matching how GoogleDriveUploadTask prepared the body.
                if (title.endsWith(".cnt")) {
                    changeSet = new MetadataChangeSet.Builder()
                            .setTitle(title)
                            .setMimeType("application/zip")
                            .setViewed()
                            .build();
                } else if (title.endsWith(".csv")) {
                    changeSet = new MetadataChangeSet.Builder()
                            .setTitle(title)
                            .setMimeType("application/vnd.ms-excel")
                            .setViewed()
                            .build();
                } else {
                    changeSet = new MetadataChangeSet.Builder()
                            .setTitle(title)
                            .setMimeType("image/jpeg")
                            .setViewed()
                            .build();
                }

                DriveFolder filePointerDrive = drivePatentId.asDriveFolder();

                // The daily report is written again on every save. An existing CSV with the same
                // title is therefore opened and overwritten instead of a second copy being
                // created.
                if (title.endsWith(".csv")) {
                    DriveApi.MetadataBufferResult fileResult = filePointerDrive.listChildren(googleApiClient).await();

                    if (fileResult.getStatus().isSuccess()) {
                        MetadataBuffer localMetadataBuffer = null;
                        try {
                            localMetadataBuffer = fileResult.getMetadataBuffer();
                            for (Metadata item : localMetadataBuffer) {
                                // Only the first non-trashed match is updated. The method returns
                                // after a successful open, and a failed open falls through to
                                // creating a new file.
                                if (!item.isTrashed() && item.getTitle().equals(title)) {
                                    // open the existing file for writing
                                    DriveApi.DriveContentsResult contentsResult = Drive.DriveApi
                                            .getFile(googleApiClient, item.getDriveId()).open(googleApiClient, DriveFile.MODE_WRITE_ONLY).await();
                                    if (contentsResult.getStatus().isSuccess()) {
                                        Log.d("DyveCountingApp", "CSV file was updated! isSuccess = " + writeDriveContents(contentsResult.getDriveContents(), new File(filePath)).commit(googleApiClient, changeSet).await().isSuccess());
                                        return;
                                    }
                                }
                            }
                        } finally {
                            if (localMetadataBuffer != null)
                                localMetadataBuffer.release();
                        }
                    }
                }

                // Non-CSV files, and CSVs with no existing copy, are created here from the
                // prepared body.
                DriveFolder.DriveFileResult fileResult = filePointerDrive.createFile(googleApiClient, changeSet, body).await();

                if (!fileResult.getStatus().isSuccess()) {
                    Log.e("DyveCountingApp", "Error while trying to create the file");
                } else {
                    Log.d("DyveCountingApp", "Created a file with content: " + fileResult.getDriveFile().getDriveId());
                }
                break;
            }
        }
    }

    // add the local file to the existing body
    private DriveContents writeDriveContents(DriveContents body, File localFile) {
        DriveContents tempBody = null;
        // The update path in createDriveTreeAndUpload passes contents opened for writing, so this
        // branch applies only to a null argument.
        if (body == null) {
            final DriveApi.DriveContentsResult resultCallback =
                    Drive.DriveApi.newDriveContents(googleApiClient).await();
            tempBody = (resultCallback != null && resultCallback.getStatus().isSuccess()) ? resultCallback.getDriveContents() : null;

        } else {
            tempBody = body;
        }
        if (tempBody != null) {
            try {
                OutputStream outputStream = tempBody.getOutputStream();
                InputStream inputStream = null;
                try {
                    int count;
                    byte data[] = new byte[4096];
                    inputStream = new FileInputStream(localFile);
                    // Copies 4096-byte chunks until read returns -1. Each chunk is flushed as it
                    // is written.
                    while ((count = inputStream.read(data, 0, 4096)) > 0) {
                        outputStream.write(data, 0, count);
                        outputStream.flush();
                    }
                } finally {
                    // The output is closed in finally, so it is closed even when the copy fails.
                    outputStream.close();
                }
            } catch (Exception exc) {
                // Any failure turns the result into null, which callers treat as no contents.
                tempBody = null;
            }
        }
        return tempBody;
    }

    /**
     * OneDrive version of the Drive tree walk. It looks for each leading path segment among the
     * children of drivePatentId returned in the current page, creates the folder when it is
     * missing, and recurses into it. The last segment is uploaded as the file's full bytes. Calls
     * are synchronous, so it runs on a worker thread, and every exception, including the one
     * getOneDriveService throws before sign-in, is caught and logged.
     */
    public final void uploadToOneDrive(String drivePatentId, String title, String localFilePath) {

        if (drivePatentId != null && title != null) {
            try {
                int pathDelimeter = title.indexOf('/');
                if (pathDelimeter >= 0) {

                    String folderTitle = title.substring(0, pathDelimeter);
                    String childDriveId = null;

                    // Recurses into the first child whose name equals the segment. The child is
                    // not checked to be a folder.
                    for (Item item : getOneDriveService().getDrive().getItems(drivePatentId).getChildren().buildRequest().get().getCurrentPage()) {
                        if (item.name.equals(folderTitle)) {
                            Log.d("DyveCountingApp", "Parent got child with name: " + folderTitle + ". We're gonna call the function again with title: " + title.substring(pathDelimeter + 1));

                            childDriveId = item.id;

                            // The recursion handles the remaining segments, so this call returns
                            // immediately after it.
                            uploadToOneDrive(childDriveId, title.substring(pathDelimeter + 1), localFilePath);
                            return;
                        }
                    }

                    Item childFolder = new Item();
                    childFolder.name = folderTitle;
                    childFolder.folder = new Folder();

                    Log.d("DyveCountingApp", "Call DriveCreateFolder: " + childFolder.name);
                    // Creates the missing folder under the parent and recurses into it. A null
                    // result ends the upload with only a log line.
                    Item localFolder = getOneDriveService().getDrive().getItems(drivePatentId).getChildren().buildRequest().create(childFolder);
                    if (localFolder != null) {
                        Log.d("DyveCountingApp", "Created OneDrive folder: " + localFolder.name);
                        childDriveId = localFolder.id;
                        uploadToOneDrive(childDriveId, title.substring(pathDelimeter + 1), localFilePath);
                        return;
                    } else {
                        Log.e("DyveCountingApp", "Error creating folder");
                        return;
                    }
                } else {
                    // Upload the file to OneDrive
                    byte[] data = AppUtils.readFileFully(new File(localFilePath));

                    // The file name doubles as the item id in the path-based PUT below.
                    String fileName = new File(localFilePath).getName();

                    Log.d("DyveCountingApp", "Call DriveUploadFile: " + fileName);

                    // Counts uploads in flight, so "up to date" is shown only when the last one
                    // completes.
                    oneDriveUploadCount++;
                    Item childItem = getOneDriveService().getDrive().getItems(drivePatentId).getChildren().byId(fileName).getContent().buildRequest().put(data);
                    if (childItem != null) {
                        Log.d("DyveCountingApp", "OneDrive Item uploaded: " + childItem.name);
                        oneDriveUploadCount--;
                        if (oneDriveUploadCount == 0) {

                            FragmentManager fragmentManager = getFragmentManager();
                            final SavePreferencesFragment fragment = (SavePreferencesFragment) fragmentManager.findFragmentByTag(SavePreferencesFragment.class.getName());
                            if (fragment != null) {
                                // Views may only be touched on the UI thread, and this code runs
                                // in a background task.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fragment.showOneDriveUpToDate();
                                    }
                                });
                            }
                        }
                        // Success drops the file's OneDrive queue entry.
                        // OneDriveUploadTask.onPostExecute removes the same entry again.
                        AppUtils.removeQueueItem(this, new QueueItem(localFilePath, OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.ONE_DRIVE));
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * In-flight OneDrive uploads, changed by uploadToOneDrive on the serial task executor.
     */
    public int oneDriveUploadCount = 0;

    /**
     * Adds one row to the report file, rewriting it as a whole: existing header plus any new form
     * labels, then the old rows unchanged, then the new row. For example, an existing header
     * ending in "Site" and form labels [Site, Operator] gain an "Operator" column, the new row
     * gets both values, and older rows keep one cell fewer. Any exception is only printed, and the
     * file may then be left partly written.
     */
    private void writeCsvReport(File reportFile, FormField[] formFields, int imageTagCount, String savedForEdit, String resultImagePath, String inputImagePath) {
        try {

            String dateProcessed = new SimpleDateFormat("EEEE MMM dd yyyy hh:mm:ss a", Locale.US).format(new Date());
            List<String> headers = new ArrayList<>();
            String[] PREDEFINED_HEADERS = new String[]{
                    "File Name", "Date Processed", "Count items", "Save for edit",
                    "Result Image Location", "File Location"};
            // When there are more tags than the plan allows, the count is written as 0. For
            // example, 12 tags with maxCountLimit 10 gives "0".
            if (tags.size() > maxCountLimit) imageTagCount = 0;
            // The image base name, or an empty cell when no image is loaded.
            String fileNameStr = (imageFile != null ? FileNames.getBaseName(imageFile.getName()) : "");

            List<String> headerNames = new ArrayList<>(Arrays.asList(PREDEFINED_HEADERS));
            if (formFields.length > 0) {
                for (FormField formField :
                        formFields) {
                    headerNames.add(formField.label);
                }
            }

            List<String> header = new ArrayList<>();
            List<String> existingHeaderColumns = null;
            List<String> existingRows = AppUtils.readLines(reportFile);
            // A new or empty file gets the six fixed columns followed by the form labels.
            if (existingRows.size() == 0) {
                header.addAll(headerNames);
            } else {
                // Retrieve all existing headers
                // A name that CsvWriter quoted (one with a comma or quote) is read back as one column.
                existingHeaderColumns = new ArrayList<>();
                // The regex splits only on commas followed by an even number of quotes, so quoted
                // commas stay inside a column. For example, a,"b,c",d gives a / "b,c" / d. The
                // next line strips the outer quotes and turns "" back into ".
                for (String column : existingRows.get(0).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
                    existingHeaderColumns.add(column.startsWith("\"") ? column.substring(1, column.length() - 1).replace("\"\"", "\"") : column);
                // Labels not yet in the header are appended at the end. Existing column order is
                // never changed.
                for (String column :
                        headerNames) {
                    if (!existingHeaderColumns.contains(column))
                        existingHeaderColumns.add(column);
                }
                header = existingHeaderColumns;
            }
            // FileWriter truncates the file, which is why existing rows were read into memory
            // first.
            FileWriter writer = new FileWriter(reportFile);
            CsvWriter.writeCsvRow(writer, header);

            // Old data rows are copied back unchanged, without the old header line, which the
            // merged header replaces.
            if (existingRows.size() != 0) {
                existingRows.remove(0); // Removes headers row
                for (int i = 0; i < existingRows.size(); i++) {
                    writer.append(existingRows.get(i) + '\n');
                }
            }

            // The first three cells follow the fixed headers: file name, processing time in
            // US-locale English, and count.
            List<String> row = new ArrayList<String>(Arrays.asList(fileNameStr, dateProcessed, String.valueOf(imageTagCount)));
            // char + String concatenates, so with savedForEdit "x.cnt" this cell reads
            // \SavedForEdit\x.cnt.
            row.add('\\'+"SavedForEdit"+'\\'+savedForEdit);
            row.add('\\'+"ResultsPhotos"+'\\'+resultImagePath);
            row.add('\\'+"InputPhotos"+'\\'+inputImagePath);

            boolean fieldIsSuccessful = false;
            String value = "";
            // Cells after the six fixed ones follow the merged header order, not formFields order.
            // Columns with no matching form field get an empty cell.
            for (int i = PREDEFINED_HEADERS.length; i < header.size(); i++) {
                String columnName = header.get(i);
                if (!columnName.isEmpty()) {
                    fieldIsSuccessful = false;
                    for (FormField formField :
                            formFields) {
                        // There is no break, so with duplicate labels the last matching field's
                        // value is written.
                        if (formField.label.equals(columnName)) {
                            fieldIsSuccessful = true;
                            value = formField.value;
                        }
                    }
                    if (fieldIsSuccessful) {
                        row.add(value);
                    } else
                        row.add("");
                }
            }

            CsvWriter.writeCsvRow(writer, row);

            writer.flush();
            writer.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the feedback screen with "useImage" (only when isImage is true) and "fromConfig". An
     * existing feedback fragment is reused and given the new arguments.
     */
    public final void showFeedbackFragment(boolean isImage, boolean fromConfig) {

        FragmentManager fm = getFragmentManager();
        FeedbackFragment feedbackFragment = (FeedbackFragment) fm.findFragmentByTag(FeedbackFragment.class.getName());
        if (feedbackFragment == null) {
            feedbackFragment = new FeedbackFragment();
        }
        Bundle bundle = new Bundle();
        if (isImage)
            bundle.putBoolean("useImage", true);
        bundle.putBoolean("fromConfig", fromConfig);
        feedbackFragment.setArguments(bundle);
        replaceFragment(feedbackFragment);
    }

    /**
     * Set to true by loadImagePath for each newly loaded image.
     */
    public boolean isFreshImage = true;
    /**
     * Index of the last count run, or -1 when there is none.
     */
    public int lastCountIndex = -1;

    /**
     * Appends this save's row to the day's report in the save folder, remembers the form for next
     * time, and then uploads or queues the report.
     */
    public final void saveResults(FormField[] formFields, boolean fromProcessedImage) {
        String cloudSaveRoot = getSaveFolder();
        // One report per day, named yyyy-MM-dd.csv from the current date, so every save on the
        // same day adds to the same file.
        String cloudResultFileName = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new java.util.Date()) + ".csv";
        File reportDirectory = new File(cloudSaveRoot);
        File reportFile = new File(reportDirectory, cloudResultFileName);
        // The count passed is the full tag list size. writeCsvReport replaces it with 0 above the
        // plan limit.
        writeCsvReport(reportFile, formFields, tags.size(), savedForEditName, inputFolderName, folderName);
        // Form fields marked clearAfterSave are blanked and the whole form is persisted under
        // "<app_name>_form_options". This is skipped when saving from an already processed image.
        if (!fromProcessedImage) {
            for (int i = 0; i < formFields.length; i++) {
                if (formFields[i].clearAfterSave)
                    formFields[i].value = "";
            }
            MainApp app = (MainApp) getApplication();
            SharedPreferences pref = app.getPrefs();
            String key = getString(R.string.app_name) + "_form_options";
            pref.edit().putString(key, new com.google.gson.Gson().toJson(formFields)).apply();
        }
        // The upload starts only after the report has been written and closed, so the file sent is
        // complete.
        uploadOrQueue(reportFile);
    }

    /**
     * Uploads a saved file (savedFile: the day's report, or the annotated photo SaveImageTask has
     * written) to each enabled provider or queues it, as saveResults describes.
     */
    public final void uploadOrQueue(File savedFile) {
        // Connectivity rule used for all three providers: with "use_mobile_data" on, Wi-Fi or
        // mobile data is enough, and with it off only Wi-Fi counts. For example, mobile data only
        // with the preference off means the file is queued. When "save_local_folder_structure" is
        // off, nothing is uploaded or queued.
        boolean wifiConnected = AppUtils.isWifiConnected(this);
        boolean mobileConnected = AppUtils.isMobileConnected(this);
        boolean useMobileData = preferences.getBoolean("use_mobile_data", false);

        // The sections below run independently, so one save can start up to three uploads and add
        // up to three queue entries.
        if (preferences.getBoolean("save_local_folder_structure", false)) {
            if (preferences.getBoolean("dropbox_switch_pref", false)) {
                // A reachable network starts the Dropbox upload now. Otherwise the file waits in
                // the queue that syncDropboxQueue drains.
                if ((useMobileData && (mobileConnected || wifiConnected))
                        ||
                        !useMobileData && wifiConnected) {
                    uploadToDropbox(savedFile);
                } else {
                    AppUtils.enqueueUpload(this, new QueueItem(savedFile.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.DROPBOX));
                }
            } else {
                // A disabled provider still gets a queue entry. Its sync method sends it once that
                // provider is switched on.
                AppUtils.enqueueUpload(this, new QueueItem(savedFile.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.DROPBOX));
            }
            if (preferences.getBoolean("google_drive_switch_pref", false)) {
                if ((useMobileData && (mobileConnected || wifiConnected))
                        ||
                        (!useMobileData && wifiConnected)) {
                    new GoogleDriveUploadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, savedFile);
                } else {
                    AppUtils.enqueueUpload(this, new QueueItem(savedFile.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.GOOGLE_DRIVE));
                }
            } else {
                AppUtils.enqueueUpload(this, new QueueItem(savedFile.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.GOOGLE_DRIVE));
            }
            if (preferences.getBoolean("one_drive_switch_pref", false)) {
                if ((useMobileData && (mobileConnected || wifiConnected))
                        ||
                        !useMobileData && wifiConnected) {
                    new OneDriveUploadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, savedFile);
                } else {
                    AppUtils.enqueueUpload(this, new QueueItem(savedFile.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.ONE_DRIVE));
                }
            } else {
                AppUtils.enqueueUpload(this, new QueueItem(savedFile.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.ONE_DRIVE));
            }
        }
    }

    /**
     * Returns the cloud root preference, extended by year, year/month or year/month/day according
     * to the folder structure preference, and creates that folder. The month is zero-padded by the
     * "00" format while the day is not. For example, month 3 and day 7 give <root>/<year>/03/7.
     */
    public final String getSaveFolder() {
        String saveFolder = Preferences.getString(this, "__PREFS_CLOUD_ROOT__", "");
        DecimalFormat format = new DecimalFormat("00");
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        // A stored value missing from preferences defaults to ROOT, which leaves the root
        // unchanged.
        FolderStructure structure = FolderStructure.fromValue(Preferences.getInt(this, "__PREFS_FOLDER_STRUCTURE__",
                FolderStructure.ROOT.value));
        switch (structure) {
            case DAY:
                // The month is formatted as a Double through DecimalFormat, which is what pads 3
                // to "03".
                saveFolder = saveFolder + File.separator + String.valueOf(year) + File.separator + format.format(Double.valueOf(month))
                        + File.separator + String.valueOf(day);
                break;
            case MONTH:
                saveFolder = saveFolder + File.separator + String.valueOf(year) + File.separator + format.format(Double.valueOf(month));
                break;
            case YEAR:
                saveFolder = saveFolder + File.separator + String.valueOf(year);
                break;
            default:
                break;
        }
        // An empty result is returned without creating anything.
        if (!saveFolder.isEmpty()) {
            File folder = new File(saveFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        Log.d("DyveCountingApp", "Save Folder: " + saveFolder);
        return saveFolder;
    }

    /**
     * Only a grant is logged. A request triggered from loadImagePath is not retried afterwards, so
     * the user has to pick the image again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("app", "Permission was granted: " + permissions[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * On every return to the foreground it copies the bundled assets, refreshes the welcome
     * screen's subscription info and recomputes the count limit.
     */
    @Override
    protected void onResume() {

        super.onResume();
        // Runs on every resume, not only the first one.
        ContentFileStore.copyAssetsToDataDir(this);
        refreshHomeFragment();
        updateMaxCountLimit();
        // After a logout reported by the login screen, the current image is dropped and a new
        // MainActivity is started.
        if (loggedOut) {
            imageFile = null;
            if (bitmap != null && !bitmap.isRecycled())
                bitmap = null;
            loggedOut = false;
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Downloads a linked image in the background, saves it to Pictures under the link's file name,
     * and loads it like a picked file. The progress dialog stays up until onPostExecute.
     */
    private final class ImageLoadTask extends AsyncTask<ImageSource, Void, Bitmap> {

        String url;
        String path;
        ProgressDialog progressDialog;

        @Override
        protected Bitmap doInBackground(ImageSource... params) {
            url = params[0].url;
            path = params[0].fileName;
            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Uri.parse failures are only printed, and a null uri is then passed on to
            // loadBitmapFromUrl.
            return AppUtils.loadBitmapFromUrl(uri);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setTitle(getString(R.string.loading));
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // The downloaded bitmap is written to a file before loading, because loadImagePath
            // works from a path.
            String filePath = AppUtils.saveBitmapToPictures(result, path);
            loadImagePath(filePath);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Downloads a linked .cnt into SavedForEdit and imports it. It returns the local path, or null
     * on any failure, which onPostExecute reports with a toast.
     */
    private final class CntDownloadTask extends AsyncTask<LinkItem, Void, String> {

        ProgressDialog progressDialog;
        LinkItem linkItem = null;

        @Override
        protected String doInBackground(LinkItem... params) {

            linkItem = params[0];
            String cntNewPath = null;
            try {

                // The link's URI is opened as a plain URL stream, read in 1 KB chunks below.
                URL url = new URL(linkItem.getUri().toString());
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);

                File directory = null;
                // From KitKat the app-specific Documents folder is used, and on older releases the
                // shared Documents folder on external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    directory = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "/SavedForEdit/");
                } else {
                    File documentsFolder = new File(Environment.getExternalStorageDirectory() + "/Documents");
                    directory = new File(documentsFolder, "/SavedForEdit/");
                }

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // The file is named after the link title.
                File target = new File(directory, linkItem.getTitle());
                // The canonical path must stay inside the target folder. A title like "../a.cnt"
                // resolves outside it, throws, and ends as a null result and an error toast.
                if (!target.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    inputStream.close();
                    throw new IOException("Invalid file name: " + linkItem.getTitle());
                }
                cntNewPath = target.getAbsolutePath();
                OutputStream outputStream = new FileOutputStream(cntNewPath);

                byte data[] = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any error, including a partial write, yields null, so nothing is imported.
                cntNewPath = null;
            }
            return cntNewPath;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setTitle(getString(R.string.loading));
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String path) {

            // The dialog is dismissed in both branches, after the import has run.
            if (path == null) {
                Toast.makeText(MainActivity.this, "An error occurred while opening a '.cnt' file", Toast.LENGTH_SHORT).show();
            } else {
                File cnt = new File(path);
                importCntFile(cnt);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Refreshes the subscription info when a welcome fragment exists, shown or not.
     */
    final void refreshHomeFragment() {

        FragmentManager fm = MainActivity.this.getFragmentManager();
        WelcomeFragment fragment = (WelcomeFragment) fm.findFragmentByTag(WelcomeFragment.class.getName());
        if (fragment != null) {
            fragment.updateSubscriptionInfo();
        }
    }

    /**
     * Starts the login screen for request code 5, telling it which screen it came from and whether
     * that was the edit flow.
     */
    public final void openLoginActivity() {

        Intent intent = new Intent(this, LoginActivity.class);
        int type = getSourceType();
        intent.putExtra("class_name", type);
        intent.putExtra("is_from_edit", isFromEdit);
        // Case 5 in onActivityResult breaks out of the switch, so the logout check after the
        // switch runs for this result.
        startActivityForResult(intent, 5);
    }

    /**
     * Maps the origin flags to 0 (main), 2 (save) or 1 (anything else). bFromMain takes precedence
     * over bFromSave.
     */
    public final int getSourceType() {

        if (bFromMain) {
            return 0;
        } else if (bFromSave) {
            return 2;
        }
        return 1;
    }

    /**
     * An existing ImageFragment is reused with its old arguments. A new one needs imageFile and
     * areaMask to be non-null.
     */
    public final void openSaveFragment() {

        saveVisited = true;
        ImageFragment fragment = (ImageFragment) getFragmentManager().findFragmentByTag(ImageFragment.class.getName());
        if(fragment == null) {
            fragment = new ImageFragment();
            Bundle b = new Bundle();
            b.putString("filePath", imageFile.getPath());
            b.putFloat("myProgress", zoomScale);
            b.putBoolean("isUsed", areaMask.active);
            fragment.setArguments(b);
        }

        replaceFragment(fragment);
    }

    /**
     * Opens a new counting screen in edit mode and marks that the edit screen, not the save
     * screen, was visited last.
     */
    public final void openEditFragment() {

        saveVisited = false;
        editVisited = true;
        Bundle bundle = new Bundle();
        bundle.putBoolean("manualCounting", manualCounting);
        bundle.putBoolean("isEditFragment", true);
        CountScreenFragment fragment = new CountScreenFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment);
    }

    /**
     * Dispatches results of the pickers, camera, sign-in and link flows started by this activity
     * and its fragments. Nearly every case returns. Only case 3 and case 5 break out to the logout
     * check at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Dropbox chooser result. The link's path decides between .cnt import and image load,
            // and anything else gets a toast.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    DbxChooser.Result result = new DbxChooser.Result(data);
                    // The link path is used directly as a local file path.
                    String st = result.getLink().getPath();
                    if (FileNames.getExtension(st).equals("cnt")) {
                        importCntFile(new File(st));
                    } else if (FileNames.isImage(new File(st))) {
                        loadImagePath(st);
                    } else {
                        Toast.makeText(this, getString(R.string.dbx_select_image_cnt), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            case 1: // Select image from Local File Storage result
            {
                if (Activity.RESULT_OK == resultCode) {
                    Uri selectedImage = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};

                    // Resolves the content URI to a file path through the MediaStore DATA column.
                    Cursor cursor = getContentResolver().query(selectedImage,
                            projection, null, null, null);
                    String selectedImagePath = null;
                    // A null cursor ends this case silently. A found row without a path gets the
                    // error dialog below.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                        }
                        cursor.close();

                        if (selectedImagePath == null) {
                            showErrorDialog(getString(R.string.save_error_message_2),
                                    getString(R.string.error));
                            return;
                        }

                        File file = new File(selectedImagePath);
                        String s = file.getPath();
                        loadImagePath(s);
                    }
                }
            }
            return;

            case 2: // Take picture result
            {
                if (Activity.RESULT_OK == resultCode) {
                    // The camera wrote to the path that case 7 stored before launching it.
                    String path = Preferences
                            .getString(this, "__PREFS_TAKE_PICTURE_IMAGE_PATH__", "");
                    if (path != null && !path.isEmpty()) {
                        loadImagePath(path);
                    }
                } else if (Activity.RESULT_CANCELED == resultCode) {
                    String path = Preferences
                            .getString(this, "__PREFS_TAKE_PICTURE_IMAGE_PATH__", "");
                    // delete this file
                    if (path != null && !path.isEmpty()) {
                        File fdelete = new File(path);
                        // A cancelled capture can leave the empty output file behind. It is
                        // deleted, and the media scanner is told so the gallery drops it.
                        fdelete.delete();
                        getApplicationContext().sendBroadcast(
                                new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                        .fromFile(fdelete)));
                    }
                }
            }
            return;
            // Like case 1, but it also accepts .cnt files, and every exit breaks to the logout
            // check after the switch.
            case 3: // Select file from Local File Storage result
            {
                if (Activity.RESULT_OK == resultCode) {
                    Uri selectedImage = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage,
                            projection, null, null, null);
                    String selectedImagePath = null;
                    // Without a cursor there is no path to work with, so this case ends after the
                    // toast.
                    if (cursor == null) {
                        Toast.makeText(this, "Error! Cursor is null!", Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (cursor.moveToFirst()) {
                        selectedImagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
                    }
                    cursor.close();
                    if (selectedImagePath == null) {
                        showErrorDialog("Invalid file path. It might be that the cnt file you chose is not stored on the local device.", "Error");
                        break;

                    }

                    // The extension is the text after the last dot. Without a dot the whole path
                    // is compared, so the file falls through to the image check.
                    int dot = selectedImagePath.lastIndexOf(".");
                    String extension = selectedImagePath.substring(dot + 1);
                    if (extension.equals("cnt")) {
                        importCntFile(new File(selectedImagePath));
                    } else {
                        File file = new File(selectedImagePath);
                        if (FileNames.isImage(file)) {
                            loadImagePath(selectedImagePath);
                        } else
                            Toast.makeText(this, "Error! Please choose a '.cnt' file", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            // Login result. It breaks so the "isLoggedOut" check after the switch can run.
            case 5:
                break;

            // Result 101 from the file chooser carries "selected_file" as the path the camera
            // should write to.
            case 7:
                if (101 == resultCode) {

                    String file_path = data.getStringExtra("selected_file");
                    File imagePathFile = new File(file_path);
                    Preferences.putString(this, "__PREFS_TAKE_PICTURE_IMAGE_PATH__", imagePathFile.getAbsolutePath());

                    // Create the capture image intent (camera app)
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The path is stored in preferences first, so case 2 can still find it if this
                    // activity is recreated while the camera runs.
                    Uri imageUri = Uri.fromFile(imagePathFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // The capture result comes back as case 2.
                    startActivityForResult(cameraIntent, 2);
                }
                return;
            // The same chooser result, opened directly: .cnt is imported, images are loaded, and
            // anything else gets a toast.
            case 8:
                if (101 == resultCode) {
                    String file_path = data.getStringExtra("selected_file");
                    String extension = FileNames.getExtension(file_path);
                    if (extension.equals("cnt")) {
                        importCntFile(new File(file_path));
                    } else if (FileNames.isImage(new File(file_path))) {
                        loadImagePath(file_path);
                    } else
                        Toast.makeText(this, getString(R.string.dbx_select_image_cnt), Toast.LENGTH_SHORT).show();
                }
                return;
            // Result of the Drive sign-in. Success reconnects the client, and onConnected then
            // drains the queue.
            case 10:
                // Called after user is authorized.
                if (resultCode == Activity.RESULT_OK) {
                    googleApiClient.connect();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d("DyveCountingApp", "User canceled the login form");
                    // A cancelled sign-in turns the Drive switch preference off.
                    preferences.edit().putBoolean("google_drive_switch_pref", false).apply();
                }
                return;
            // Drive file picker. The picked id's metadata is fetched asynchronously and handled by
            // DriveMetadataCallback.
            case 11: {

                // Pick an existing file from Drive.
                if (resultCode == Activity.RESULT_OK) {
                    // One-element holder passed to the callback together with the file.
                    final ProgressDialog[] progressDialog = new ProgressDialog[1];
                    DriveId driveId = (DriveId) data.getParcelableExtra("response_drive_id");
                    final DriveFile driveFile = driveId.asDriveFile();
                    driveFile.getMetadata(googleApiClient).setResultCallback(new DriveMetadataCallback(this, progressDialog, driveFile));
                }
            }
            return;
            // Asks for read permission again if it is still missing.
            case 10001: {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            permissionRequestCode);
                }
            }
            return;
            // linkHandler turns the result into a LinkItem, and its extension decides the download
            // path.
            case 61680: {
                LinkItem item = linkHandler.handleResult(requestCode, resultCode, data);
                if (!AppUtils.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.no_internet_connection_message2),
                            Toast.LENGTH_SHORT).show();
                } else if (item != null) {
                    // The extension is compared exactly against the lists below, so only those
                    // spellings are accepted.
                    String fileName = FileNames.getExtension(item.getTitle());
                    if (fileName.equals("cnt")) {
                        new CntDownloadTask().execute(item);
                    } else if (fileName.equals("jpg") || fileName.equals("jpeg") || fileName.equals("png") || fileName.equals("bmp")) {
                        ImageSource imageItem = new ImageSource(item.getUri().toString(), item.getTitle());
                        new ImageLoadTask().execute(imageItem);
                    } else
                        Toast.makeText(this, getString(R.string.dbx_select_image_cnt), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                return;
        }
        // Reached only from cases 3 and 5. An OK result copies the "isLoggedOut" extra, which
        // onResume acts on.
        if (Activity.RESULT_OK == resultCode) {
            boolean isLoggedOut = data.getBooleanExtra("isLoggedOut", false);
            loggedOut = isLoggedOut;
        }
    }

    /**
     * Posts the indeterminate "Save image in progress..." notification under id 1 when a network
     * is present. Callers include UI-thread onPreExecute and worker-thread doInBackground.
     */
    public final void showSaveProgress() {

        if (AppUtils.isNetworkAvailable(this)) {
            Runnable r;
            // Content text and icon are set on the shared builder. The icon depends on whether the
            // device runs Lollipop or later.
            notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name))
                    .setContentText("Save image in progress...")
                    .setContentText("Save image in progress...")
                    .setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.logo_mainscreen : R.drawable.logo_aboutscreen);
            // The notify call runs on its own new thread, so this method returns at once from
            // whichever thread called it.
            r = new Runnable() {
                @Override
                public void run() {

                    notificationBuilder.setContentText("Save image in progress...")
                            .setProgress(0, 0, true);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            };

            new Thread(r).start();
        }
    }

    /**
     * Uploads one file to OneDrive under a path-mirrored folder tree, using the same title mapping
     * as the Drive task. Success means only that the root was found and the upload was attempted.
     * Without a network or a root, the file is queued.
     */
    public final class OneDriveUploadTask extends AsyncTask<java.io.File, Boolean, Boolean> {

        File file;

        @Override
        protected Boolean doInBackground(File... params) {
            Boolean success;
            showSaveProgress();
            success = false;
            try {
                file = params[0];

                String localFilePath = file.getAbsolutePath();
                // The same prefix stripping and "CountThings" replacement as
                // GoogleDriveUploadTask, so both providers build the same tree.
                String preTitle = file.getAbsolutePath().replace(Environment.getExternalStorageDirectory() + "/", "").replace("CountThings", getString(R.string.app_name));

                if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                    // Look up the OneDrive root folder
                    Item parent = getOneDriveService().getDrive().getRoot().buildRequest().get();
                    // A null root puts the file in the OneDrive queue instead of uploading it.
                    if(parent != null) {
                        success = true;
                        uploadToOneDrive(parent.id, preTitle, localFilePath);
                    } else {
                        AppUtils.enqueueUpload(
                                MainActivity.this,
                                new QueueItem(
                                        localFilePath,
                                        OPERATION_TYPE.OP_UPLOAD,
                                        CLOUD_STORAGE_TYPE.ONE_DRIVE));
                    }
                } else {
                    AppUtils.enqueueUpload(MainActivity.this, new QueueItem(localFilePath, OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.ONE_DRIVE));
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

            // False comes from a missing root, no network, or an exception such as
            // getOneDriveService throwing before sign-in. In the exception case nothing is queued
            // here.
            return success;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pendingTaskCount++;
            Log.d("DyveCountingApp", "firedAsyncTaskNotification=" + pendingTaskCount);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // Only a successful run removes the OneDrive queue entry, so failed files stay queued
            // for syncOneDriveQueue.
            if (result) {
                AppUtils.removeQueueItem(MainActivity.this, new QueueItem(file.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.ONE_DRIVE));

            }
            pendingTaskCount--;
            if (pendingTaskCount == 0) {
                showSaveNotification("Save image complete!");
            }
            Log.d("DyveCountingApp", "firedAsyncTaskNotification=" + pendingTaskCount);
        }
    }

    /**
     * Path of the saved area mask in the app's external Pictures/results folder. It returns null
     * only when that folder can't be created.
     */
    public final File getMaskFile() {

        File appFolder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "results");
        if (!appFolder.exists()) {
            // mkdirs also creates missing parents.
            if (!appFolder.mkdirs()) {

                return null;
            }

        }
        File maskFile = new File(appFolder, "areaMask.png");
        return maskFile;
    }

    /**
     * Always a new counting screen in non-edit mode, carrying the current manualCounting flag.
     */
    public final void openCountingFragment() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("manualCounting", manualCounting);
        bundle.putBoolean("isEditFragment", false);
        CountScreenFragment fragment = new CountScreenFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment);
    }

    /**
     * Reuses the tagged welcome fragment when one exists, so its state survives.
     */
    public final void showWelcomeFragment() {

        Fragment fragment = getFragmentManager().findFragmentByTag(WelcomeFragment.class.getName());
        replaceFragment(fragment == null ? new WelcomeFragment() : fragment);
    }

    public final void showHelpFragment() {

        replaceFragment(new HelpFragment());
    }

    public final void showSettingsFragment() {

        replaceFragment(new SettingsFragment());
    }

    public final void showAboutFragment() {

        replaceFragment(new AboutFragment());
    }

    public final void showFeedbackFragment() {

        replaceFragment(new FeedbackFragment());
    }

    /**
     * Legal/content screen. menuID is passed as "content" for the fragment to choose what to show.
     */
    public final void showContentFragment(int menuID) {

        Bundle bundle = new Bundle();
        bundle.putInt("content", menuID);
        LegalWebViewFragment fragment = new LegalWebViewFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment);
    }

    /**
     * "Yes" goes to the home screen with an ACTION_MAIN/HOME intent. The activity is not finished.
     */
    public final void confirmExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        })
                .setNeutralButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public final void showMessageDialog(String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Opens the right-hand drawer. onCreate locks it closed, so this is the way it is opened.
     */
    public final void openDrawerPage() {

        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Sets up locale, drawer and services, loads the account, checks license and server time,
     * restores or starts the screen state, and starts the three cloud queue syncs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Orientation comes from a resource integer, so it can differ per device configuration.
        setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));
        exitPressCount = 0;
        setContentView(R.layout.activity_main);
        // The language is Spanish when the preference switch is on and English otherwise.
        String language = "en";
        if (Preferences.getBoolean(this, "use_spanish_switch", false)) {
            language = "es";
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        // Updating the base context's configuration makes later getString calls use the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed so swipes can't open it. The listener unlocks it while it is open so it
        // can be swiped shut, then locks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        drawerList = (ListView) findViewById(R.id.right_drawer);
        // The drawer entries are positional: the adapter and uncheckDrawerItem address them by
        // index.
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        // Drawer order: help, feedback, account, settings, about, close.
        drawerItems.add(new DrawerItem(R.drawable.menu_help, getString(R.string.help)));
        drawerItems.add(new DrawerItem(R.drawable.menu_feedback, getString(R.string.feedback)));
        drawerItems.add(new DrawerItem(R.drawable.menu_account, getString(R.string.account)));
        drawerItems.add(new DrawerItem(R.drawable.menu_settings, getString(R.string.settings)));
        drawerItems.add(new DrawerItem(R.drawable.menu_about, getString(R.string.about)));
        drawerItems.add(new DrawerItem(R.drawable.menu_close, getString(R.string.go_close)));

        DrawerAdapter adapter = new DrawerAdapter(this, drawerItems);
        drawerList.setAdapter(adapter);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Created before the restore below, which calls loadImageFile and therefore
        // areaMask.reset().
        areaMask = new MaskPainter();
        topBarController = new TopBarController(findViewById(R.id.topBar));
        // Reset to an empty object, so "no user" is length() == 0 unless loadCurrentUser finds a
        // logged-in account.
        currentUser = new JSONObject();
        serverClient = new ApiService(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        loadCurrentUser(); // Load current user information

        // Offline, the lock check uses the last server time saved by syncServerTime. A missing
        // value reads as 0, which never locks.
        if (!AppUtils.isNetworkAvailable(this)) {

            Long lastServerTimeTicks = Preferences.getLong(this,
                    "__PREFS_LAST_SAVED_SERVER_TIME__");
            checkAccountLock(lastServerTimeTicks.longValue());
        } else {
            // Getting user cache info from server
            if (currentUser.length() != 0) {
                try {
                    // With a logged-in user, cache/license info is requested using the session id,
                    // and LicenseCallback handles the reply.
                    RequestWrapper request = ApiService.createCacheInfoRequest(UserSession.getInstance().sessionId);
                    serverClient.execute(request, new LicenseCallback(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Call Sever to get latest date time if needed
            checkServerTimeIfStale();
        }

        // A fresh start shows the welcome screen. On recreation the FragmentManager restores the
        // fragments, and only this activity's own fields are rebuilt.
        if (savedInstanceState == null) {
            replaceFragment(new WelcomeFragment());
        } else {
            // loadImageFile is used instead of loadImagePath so the restored fragment is not
            // replaced by a new counting screen.
            String path = savedInstanceState.getString("selectedImage");
            if (path != null) {
                loadImageFile(path);
            }
            // The mask is loaded after loadImageFile because loadImageFile calls
            // areaMask.reset(). The other order would wipe the mask as soon as it was loaded.
            if (savedInstanceState.getBoolean("isMaskUsed", false)) {
                areaMask.loadMask(getMaskFile());
                areaMask.active = true;
            }
            // These saved values overwrite what loadImageFile just computed and reset, for example
            // the size and cluster bounds.
            imageWidth = savedInstanceState.getInt("imageWidth");
            imageHeight = savedInstanceState.getInt("imageHeight");
            saveVisited = savedInstanceState.getBoolean("saveVisited");
            minCluster = savedInstanceState.getInt("minCluster");
            maxCluster = savedInstanceState.getInt("maxCluster");
            minVisibleCluster = savedInstanceState.getInt("minVisibleCluster");
            bFromMain = savedInstanceState.getBoolean("bFromMain");
            bFromEdit = savedInstanceState.getBoolean("bFromEdit");
            bFromSave = savedInstanceState.getBoolean("bFromSave");
            manualMode = savedInstanceState.getBoolean("manualMode");
            countingPerformed = savedInstanceState.getBoolean("countingPerformed");
            // The tags are restored after loadImageFile cleared the list, so the saved tags are
            // what remain.
            tags = savedInstanceState.getParcelableArrayList("tags");
            Tag.GRID_ROW_HEIGHT = savedInstanceState.getFloat("gridRowHeight");
            // A logout still pending at recreation is carried over for onResume.
            loggedOut = savedInstanceState.getBoolean("bIsLoggedOut");
        }
        // Read permission is requested at startup whenever it is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
        }
        // class_name 9 in the launching intent opens the feedback screen directly.
        if (9 == getIntent().getIntExtra("class_name", 0)) {
            showFeedbackFragment(false, false);
        }

// DROPBOX SYNC:
        syncDropboxQueue();

// GOOGLE DRIVE SYNC:
        if (preferences.getBoolean("google_drive_switch_pref", false)) {
            // The client is built once. connect() is asynchronous, and the queue is drained in
            // onConnected.
            if (googleApiClient == null) {
                 googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
                googleApiClient.connect();
            }
        }

// ONE DRIVE SYNC:
        initOneDriveIfEnabled();
    }

    /**
     * The default of 100 means full scale for loadTagsFromJson's radius scaling.
     */
    public final void loadSeekbarProgress() {

        seekbarProgress = Preferences.getInt(this,
                "__PREFS_SEEKBAR_PROGRESS__",
                100);
    }

    /**
     * Returns the signed-in client or throws UnsupportedOperationException. Callers use the throw
     * as the "not signed in" signal.
     */
    public final synchronized IOneDriveClient getOneDriveService() {

        if (oneDriveService.get() != null) {
            return oneDriveService.get();
        }
        throw new UnsupportedOperationException("Unable to generate a new service object");
    }

    /**
     * Starts a serial Drive upload for each queued Drive file that still exists, and removes the
     * entries whose files are gone. Entries for existing files stay queued until
     * GoogleDriveUploadTask removes them.
     */
    public final void syncGoogleDriveQueue() {

        List<QueueItem> queue = AppUtils.loadUploadQueue(this);
        boolean isGoogleDriveEnabled = preferences.getBoolean("google_drive_switch_pref", false);
        // Runs only with a network and with the Drive switch on.
        if (AppUtils.isNetworkAvailable(this) && isGoogleDriveEnabled) {

            // A client built here is not yet connected at the check below, so the upload happens
            // when onConnected calls this method again.
            if(googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                googleApiClient.connect();

            }
            // Nothing is started until the client reports connected and the queue has items.
            if (googleApiClient.isConnected() && queue != null && queue.size() > 0) {
                for (Iterator<QueueItem> iterator = queue.iterator(); iterator.hasNext(); ) {
                    QueueItem item = iterator.next();
                    if (item.getOp_type() == OPERATION_TYPE.OP_UPLOAD
                            && item.getCloud_storage_type() == CLOUD_STORAGE_TYPE.GOOGLE_DRIVE) {
                        File file = new File(item.getFilePath());
                        if (file.exists()) {
                            Log.d("DyveCountingApp", "Sync local item: " + item.getFilePath());
                            new GoogleDriveUploadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, file);
                        } else {
                            Log.e("DyveCountingApp", "File doesn't exist anymore! Path: " + item.getFilePath()); // delete item from list
                            // The iterator's remove keeps the loop valid while entries are
                            // dropped.
                            iterator.remove();
                            // The reduced queue is stored back under "cloud-queue-list" straight
                            // away, once per removed entry.
                            Preferences.putString(this, "cloud-queue-list", new com.google.gson.Gson().toJson(queue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a Dropbox upload for each queued Dropbox file that still exists, and drops entries
     * whose files are gone. It requires a network, a stored token and the Dropbox switch.
     */
    public final void syncDropboxQueue() {

        List<QueueItem> queue = AppUtils.loadUploadQueue(this);
        // The token is always reloaded here, replacing any cached value.
        dropboxAccessToken = Preferences.getString(this, "dropbox-access-token", "");
        boolean isDropboxEnabled = preferences.getBoolean("dropbox_switch_pref", false);
        if (AppUtils.isNetworkAvailable(this) && dropboxAccessToken != null && !dropboxAccessToken.isEmpty() && isDropboxEnabled) {

            if (queue != null) {
                for (Iterator<QueueItem> iterator = queue.iterator(); iterator.hasNext(); ) {
                    QueueItem item = iterator.next();
                    if (item.getOp_type() == OPERATION_TYPE.OP_UPLOAD
                            && item.getCloud_storage_type() == CLOUD_STORAGE_TYPE.DROPBOX) {
                        File file = new File(item.getFilePath());
                        if (file.exists()) {
                            // Uploads use the default executor, unlike the Drive and OneDrive
                            // tasks, which pass SERIAL_EXECUTOR.
                            new UploadTask(DropboxClient.getClient(dropboxAccessToken), file, MainActivity.this).execute();
                            Log.d("dropbox", "Sync local item: " + item.getFilePath());
                        } else {
                            Log.e("dropbox", "File doesn't exist anymore! Path: " + item.getFilePath()); // delete item from list
                            // Entries for missing files are removed and the queue is saved, as in
                            // the other sync methods.
                            iterator.remove();
                            Preferences.putString(this, "cloud-queue-list", new com.google.gson.Gson().toJson(queue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only once a OneDrive service is set, which authenticateOneDrive's success path ensures
     * before calling it. The save-preferences OneDrive status shows "syncing" while uploads are
     * started.
     */
    public final void syncOneDriveQueue() {

        // Starts a serial OneDrive upload for each queued OneDrive file that still exists, and
        // drops entries whose files are gone.
        List<QueueItem> queue = AppUtils.loadUploadQueue(this);
        boolean isOneDriveEnabled = preferences.getBoolean("one_drive_switch_pref", false);
        if (AppUtils.isNetworkAvailable(this) && isOneDriveEnabled && oneDriveService.get() != null) {

            // The "syncing" status appears whenever the queue has any entries, including entries
            // for other providers.
            if (queue != null && queue.size() != 0) {
                SavePreferencesFragment fragment = (SavePreferencesFragment) getFragmentManager().findFragmentByTag(SavePreferencesFragment.class.getName());
                if (fragment != null) {
                    if (fragment.oneDriveStatusText != null) {
                        fragment.oneDriveStatusText.setVisibility(View.VISIBLE);
                        fragment.oneDriveStatusText.setText(fragment.activity.getString(R.string.syncing));
                        fragment.oneDriveStatusText.setTextColor(ContextCompat.getColor(fragment.activity, R.color.syncProgress));
                    }
                }
                for (Iterator<QueueItem> iterator = queue.iterator(); iterator.hasNext(); ) {
                    QueueItem item = iterator.next();
                    if (item.getOp_type() == OPERATION_TYPE.OP_UPLOAD
                            && item.getCloud_storage_type() == CLOUD_STORAGE_TYPE.ONE_DRIVE) {
                        File file = new File(item.getFilePath());
                        if (file.exists()) {
                            // SERIAL_EXECUTOR runs these uploads one after another, so
                            // oneDriveUploadCount reaches 0 only after the last one.
                            new OneDriveUploadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, file);
                            Log.d("DyveCountingApp", "Sync local item: " + item.getFilePath());
                        } else {
                            Log.e("DyveCountingApp", "File doesn't exist anymore! Path: " + item.getFilePath()); // delete item from list
                            iterator.remove();
                            Preferences.putString(this, "cloud-queue-list", new com.google.gson.Gson().toJson(queue));
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Starts OneDrive sign-in when the switch is on, a network is present and no client is stored
     * yet.
     */
    public final void initOneDriveIfEnabled() {

        if (preferences.getBoolean("one_drive_switch_pref", false) &&
                AppUtils.isNetworkAvailable(this)) {
            try {
                getOneDriveService();
            } catch (UnsupportedOperationException e) {
                // The throw from getOneDriveService is the signal that authentication is needed.
                authenticateOneDrive(this, oneDriveInitCallback);
            }
        }
    }

    /**
     * Saves the per-image fields that onCreate restores under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean("bFromMain", bFromMain);
        outState.putBoolean("bFromEdit", bFromEdit);
        outState.putBoolean("bFromSave", bFromSave);
        outState.putBoolean("manualMode", manualMode);
        outState.putInt("imageWidth", imageWidth);
        outState.putInt("imageHeight", imageHeight);
        outState.putParcelableArrayList("tags", tags);
        outState.putInt("minCluster", minCluster);
        outState.putBoolean("saveVisited", saveVisited);
        outState.putInt("maxCluster", maxCluster);
        outState.putInt("minVisibleCluster", minVisibleCluster);
        outState.putBoolean("countingPerformed", countingPerformed);
        outState.putBoolean("bIsLoggedOut", loggedOut);
        outState.putFloat("gridRowHeight", Tag.GRID_ROW_HEIGHT);
        // The image path is saved only when an image is loaded, and onCreate reloads it from this
        // path.
        if (imageFile != null) {
            outState.putString("selectedImage", imageFile.getPath());
        }
        // The key is written only when the mask is active, so onCreate's default of false covers
        // an inactive mask.
        if (areaMask.active) {
            outState.putBoolean("isMaskUsed", true);
        }
    }

    /**
     * On the welcome screen, the first back press shows a hint and the next one goes to the home
     * screen. Elsewhere it triggers the top bar's first label, which handles navigation.
     */
    @Override
    public void onBackPressed() {

        Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if(fragment instanceof WelcomeFragment) {
            // The counter is only reset in onCreate, so after one hint any later back press on the
            // welcome screen leaves at once.
            if (exitPressCount == 1) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.exit_hint),
                        Toast.LENGTH_SHORT).show();
                exitPressCount++;
            }
        } else {
            // Back navigation is delegated to the click handler of label 0.
            topBarController.getLabel(0).performClick();
        }
    }

    /**
     * Drops the references to the mask canvas, mask bitmap, image bitmap and file so they can be
     * garbage-collected.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        if (areaMask != null) {
            // The mask's canvas and bitmap are released before areaMask itself is nulled.
            areaMask.canvas = null;
            if (areaMask.bitmap != null) {
                if (!areaMask.bitmap.isRecycled()) {
                    areaMask.bitmap = null;
                }
            }
            areaMask = null;
        }

        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap = null;
            }
        }
        imageFile = null;
    }

    /**
     * Without read permission this only requests it and returns, so the image is not loaded. The
     * user has to pick it again after granting. Otherwise the counter, seek bar, scroll position
     * and radius controller are reset for the new image before the counting screen opens.
     * A file that doesn't decode stops after loadImageFile's dialog, on the screen it was picked from.
     */
    final void loadImagePath(String filePath) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
        } else {
            loadImageFile(filePath);
            if (bitmap == null)
                return;
            // Per-image UI state is reset only after the bitmap is known to be good.
            CountScreenFragment.counter = 0;
            isFreshImage = true;
            loadSeekbarProgress();
            openCountingFragment();
            ((MainApp) getApplication()).getPrefs().edit().putBoolean("show_radius_controller", false).apply();
            // A new image starts scrolled to the top-left.
            scrollY = 0;
            scrollX = 0;
            scrollOffset = 0.0F;
        }
    }

    /**
     * Decodes the file, applies the EXIF rotation, and resets all per-image state: mask, tags,
     * grid row height and count state. sampleSize is an out parameter filled by decodeSampledBitmap. If
     * decoding returns null, only an error dialog is shown and the previous width, height and tags
     * are kept.
     */
    private void loadImageFile(String filePath) {

        // The file is set before decoding, so even an image that fails to decode becomes imageFile
        // and is saved in the instance state.
        imageFile = new File(filePath);
        // One-element array that decodeSampledBitmap fills with the sample size it used.
        int[] sampleSize = new int[1];
        bitmap = null;
        bitmap = AppUtils.decodeSampledBitmap(filePath, sampleSize);
        if (bitmap == null) {
            String message = getString(R.string.error_loading_image_message_1);
            String title = getString(R.string.error_loading_image_message_2);
            new AlertDialog.Builder(this).setMessage(message).setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                    .setNeutralButton(getString(R.string.ok), null).show();
        } else {
            Uri uri = Uri.fromFile(imageFile);
            bitmap = rotateBitmapByExif(bitmap, uri);
            // The size is taken from the rotated bitmap, so portrait EXIF photos get swapped
            // dimensions.
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            imageSampleSize = sampleSize[0];
            // The mask is reset for each successfully loaded image.
            areaMask.reset();
            // For example, 4000x3000 gives 1.333.
            areaMask.aspectRatio = (double) imageWidth / imageHeight;
            countingPerformed = false;
            // The grid row height is reset to 0.1 for each new image.
            Tag.GRID_ROW_HEIGHT = 0.1F;
            if (tags != null) {
                tags.clear();
            }
            // Resets zoom to 1 and the cluster bounds to 0.
            resetCountState();
        }
    }

    /**
     * Compares the saved server time with the device clock. Offline, it locks when the server time
     * is more than two days ahead of now. Online, it stores the given time and warns when
     * minutesBetween(server time, now) exceeds 30. Only the offline branch returns true. A
     * lockDate of 0 never locks or warns.
     */
    public final boolean checkAccountLock(long lockDate) {

        boolean isAccountLocked = false;

        if (!AppUtils.isNetworkAvailable(this)) {

            if (0 != lockDate) {
                Date lockDate2 = AppUtils.ticksToDate(lockDate);
                Date vNow = new Date();
                // Adding two days to now and checking that it is still before the server time
                // means the device clock lags by more than two days.
                Date vNowTemp = AppUtils.addDays(vNow, 2);

                if (vNowTemp.before(lockDate2)) {
                    showMessageDialog(getString(R.string.lock_status));
                    isAccountLocked = true;
                }
            }
        } else {
            // Online, the given time becomes the saved server time used by later offline checks.
            if (0 != lockDate) {
                // save in ticks here
                Preferences.putLong(
                        this,
                        "__PREFS_LAST_SAVED_SERVER_TIME__",
                        Long.valueOf(lockDate));
                Date lockDate2 = AppUtils.ticksToDate(lockDate);
                Date vNow = new Date();
                // The warning appears when the minutes between the given time and now exceed 30,
                // and the lock result stays false.
                long v = AppUtils.minutesBetween(lockDate2, vNow);
                if (v > 30) {
                    showMessageDialog(getString(R.string.lock_error));
                }
            }
        }

        return isAccountLocked;
    }

    /**
     * Per-image count state. loadImageFile calls it after each successful decode.
     */
    public final void resetCountState() {

        zoomScale = 1;
        minCluster = 0;
        maxCluster = 0;
        minVisibleCluster = 0;
    }

    /**
     * Derives the count limit from currentUser: the account's maxCount, plus a tenth when the
     * bonus is on, or 10 without a logged-in user. The value is mirrored into UserSession.
     */
    public final void updateMaxCountLimit() {

        try {
            Log.d("DyveCountingApp", "getMaxCountLimit: mMaxCountLimit is " + maxCountLimit
                    + "  and jsonCurrentUser is:" + currentUser);
            // An empty currentUser means no logged-in account was loaded, so the limit is 10.
            if (currentUser.length() != 0) {

                // Boolean.valueOf reads only "true" (any case) as true, so a missing value counts
                // as not logged in.
                Boolean accountLoggedIn = Boolean.valueOf(Preferences.getJsonString(currentUser, "isLoggedIn"));
                if (accountLoggedIn) {

                    String maxString = Preferences.getJsonString(currentUser, "maxCount");
                    // A missing or empty maxCount leaves the previous limit unchanged.
                    if (maxString != null && !maxString.isEmpty()) {
                        maxCountLimit = Integer.valueOf(maxString);
                        // Integer division adds a tenth rounded down. For example, 95 becomes 95 +
                        // 9 = 104.
                        if (maxCountBonusEnabled)
                            maxCountLimit = maxCountLimit + (maxCountLimit / 10);
                        UserSession.getInstance().maxCount = maxCountLimit;
                    }
                } else {
                    // A stored but logged-out account gets the same limit of 10 as no account.
                    maxCountLimit = 10;
                    UserSession.getInstance().maxCount = maxCountLimit;
                }
            } else {
                maxCountLimit = 10;
                UserSession.getInstance().maxCount = maxCountLimit;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
