/*
 * Static helpers that drive the app under Robolectric for the tests and AppStart. Device, a JUnit
 * TemporaryFolder rule, resets the app's static session state and starts a BackendServer that
 * ApiClient is pointed at. It also binds the billing service, registers MediaRows as the media
 * store and grants permissions. start and home follow the launcher path from the splash to a
 * settled home screen. idle, frames and waitFor advance the main looper, where the app and
 * background work post. The account helpers write the "SESSION" preferences the app reads at
 * start. writeDiscs, pickFromGallery and openFromExplorer supply photos the way the camera,
 * gallery and explorer hand them back.
 */
package com.evsaro.counting;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.dropbox.core.android.AuthActivity;
import com.evsaro.counting.Activities.FileExplorerActivity;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.Activities.SplashScreenActivity;
import com.evsaro.counting.Tutorial.MaterialTutorialActivity;
import com.evsaro.counting.api.ApiClient;
import com.evsaro.counting.fragments.AccountInfoFragment;
import com.evsaro.counting.server.BackendServer;
import com.evsaro.counting.session.SignUpDraft;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app as its host would under Robolectric: the backend stand-in, the launcher's start,
 * the main looper, pictures of screens. Shared by the tests and by {@link AppStart}.
 */
public final class AppDriver {

    /**
     * Static helpers only; never instantiated.
     */
    private AppDriver() {
    }

    /** Starts the backend stand-in in a new folder and points the app's API address at it. */
    public static BackendServer startBackend(File dataDir) throws IOException {
        // Port 0 lets the system pick a free port. serviceUrl is static, so all later API calls go
        // to this server until the next startBackend.
        BackendServer server = BackendServer.start(0, dataDir);
        ApiClient.serviceUrl = server.url();
        return server;
    }

    /** The launcher's way in: the splash, its 1.5 s, then the MainActivity it starts. */
    public static ActivityController<MainActivity> start() {
        // Only the splash is set up here; MainActivity is built from the intent the splash starts.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs the splash's delayed start, which is due 1.5 s after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Built from the splash's intent so any extras it set reach MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** Starts the app, steps past the first-run notice onto the home screen and lets it settle. */
    public static MainActivity startHome() {
        return home(start());
    }

    /** Steps the started app past the first-run notice onto the home screen and lets it settle. */
    public static MainActivity home(ActivityController<MainActivity> main) {
        MainActivity activity = main.get();
        // the first run also opens the tutorial over the notice (MaterialTutorialActivityTest takes it)
        Intent tutorial = shadowOf(activity).peekNextStartedActivity();
        if (tutorial != null && new ComponentName(activity, MaterialTutorialActivity.class).equals(tutorial.getComponent())) {
            shadowOf(activity).getNextStartedActivity();
        }
        // The continue link exists only while the first-run notice is shown; on later starts it is
        // absent.
        View next = activity.findViewById(R.id.linkContinueTo);
        if (next != null) {
            click(next);
        }
        // the home screen names the selected configuration 100 ms after it is shown
        frames(activity, Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Runs only tasks already due; delayed ones need idleFor or frames.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 60 s of wall time. The condition is checked first, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Sleeping lets background threads progress; idle then runs what they posted to the
            // main looper.
            Thread.sleep(10);
            idle();
        }
    }

    /** Draws the activity's window into target/screens/<name>.png (needs GraphicsMode NATIVE). */
    public static File snap(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written relative to the working directory, creating target/screens as needed.
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /**
     * Lets time pass as on a device, whose display draws the window every frame: a view that
     * scrolls or animates (a pager settling on a page) moves only as it is drawn.
     */
    public static void frames(Activity activity, Duration time) {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the size valid before layout, since createBitmap refuses a zero
        // width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888));
        // Steps of 16 ms, about 60 frames a second. One second gives 63 steps (t = 0…992), so 1008
        // ms of looper time.
        for (long t = 0; t < time.toMillis(); t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /**
     * The device the app runs on, for one test: a new folder, the backend stand-in serving from its
     * backend/ subfolder, the store's billing service, the media store, the permissions the user
     * has granted, and the process state as a new process starts (no session, no sign-in).
     */
    public static final class Device extends TemporaryFolder {
        /**
         * Granted in before, after the rest of the device is set up.
         */
        private final String[] permissions;
        /**
         * The backend/ subfolder of the temporary folder, from which the server serves its data.
         */
        public File data;
        public BackendServer server;
        public StandInBillingService store;

        public Device(String... permissions) {
            this.permissions = permissions;
        }

        @Override
        protected void before() throws Throwable {
            // super.before creates the temporary folder that newFolder uses below.
            super.before();
            // Statics outlive a test in the same JVM, so they are cleared to start as a new
            // process would.
            UserSession.instance = null;
            MainActivity.currentUser = null;
            MainActivity.dropboxAccessToken = null;
            AuthActivity.result = null;
            SignUpDraft.getInstance().clear();
            data = newFolder("backend");
            server = startBackend(data);
            store = StandInBillingService.bind(RuntimeEnvironment.getApplication());
            // Registers MediaRows under the media store authority, so the app's media queries and
            // inserts reach it.
            Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }

        @Override
        protected void after() {
            // Stopping the server before super.after deletes the folder it serves from.
            server.stop();
            super.after();
        }
    }

    /** The screen (fragment) the activity shows. */
    public static Fragment content(Activity activity) {
        // Looks in the platform FragmentManager, not the support one; null when nothing is in
        // R.id.content.
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The top bar's back label. */
    public static void back(MainActivity main) {
        // Label 0 of the top bar is the back label.
        click(main.topBarController.getLabel(0));
    }

    /** Taps the drawer's row: 0 help, 1 feedback, 2 account, 3 settings, 4 about. */
    public static void drawer(MainActivity main, int row) {
        // The view argument is null, so a row is addressed by position only, without being laid
        // out.
        main.drawerList.performItemClick(null, row, row);
        idle();
    }

    /** Home menu → Settings, then the settings row rowId. */
    public static void openSettings(MainActivity main, int rowId) {
        click(main.findViewById(R.id.menuTool));
        // Row 3 is settings, so the settings screen's views exist when rowId is clicked.
        drawer(main, 3);
        click(main.findViewById(rowId));
    }

    /** The message of the dialog shown last if it is still showing and is not a progress dialog, else null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null", not null.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null
                : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** No network. */
    public static void offline() {
        // With no active network info, the app sees no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The app's own store (accounts, session, server times). */
    public static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SESSION", Context.MODE_PRIVATE);
    }

    /** An account as the app keeps it on the device after a log in there. */
    public static void storeAccount(JSONObject account) throws JSONException {
        // Replaces the whole accounts map with one entry keyed by email. commit is synchronous, so
        // the account is stored before a start.
        session().edit().putString("__PrefUtils.PREFS_ACCOUNTS__",
                new JSONObject().put(account.getString("email"), account).toString()).commit();
    }

    public static JSONObject storedAccount(String email) throws JSONException {
        // "{}" stands for no accounts; getJSONObject then throws JSONException for any email not
        // stored.
        return new JSONObject(session().getString("__PrefUtils.PREFS_ACCOUNTS__", "{}")).getJSONObject(email);
    }

    /** Signs an account up on the backend, as from another device (profile: "firstName=Ann"...); returns its session. */
    public static String signUp(BackendServer server, String email, String password, String... profile) throws Exception {
        // The password is sent as its MD5 hex, as the app sends it. Each profile string is
        // appended as a ready query field.
        StringBuilder url = new StringBuilder(server.url()).append("RegisterNewUserWithCompleteInfoAndCompanyAndAddress?user=")
                .append(email).append("&pwd=").append(AppUtils.md5Hex(password));
        for (String field : profile) {
            url.append('&').append(field);
        }
        // The "\A" delimiter makes the whole response one token, which is parsed as JSON for its
        // "Value".
        try (Scanner in = new Scanner(new URL(url.toString()).openStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next()).getString("Value");
        }
    }

    /** Drawer → Account: the LoginActivity that MainActivity starts for its result. */
    public static LoginActivity openAccount(MainActivity main) {
        // Row 2 starts LoginActivity for result; the activity is built here from that request's
        // intent.
        drawer(main, 2);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        return login;
    }

    /** On the Login screen: types the email and password and taps Log in. */
    public static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        click(login.findViewById(R.id.btnLogin));
    }

    /** Signs email up on the backend, logs in through drawer → Account and backs out into the app. */
    public static void logInFromHome(MainActivity main, BackendServer server, String email) throws Exception {
        // Signed up with password "secret1", then logged in with the same password below.
        signUp(server, email, "secret1");
        LoginActivity login = openAccount(main);
        click(login.findViewById(R.id.textViewLogin));
        logIn(login, email, "secret1");
        // Logging in runs in the background, so the main looper is idled until the account info
        // screen shows.
        waitFor(() -> content(login) instanceof AccountInfoFragment);
        login.onBackPressed();
        idle();
        // Hands the login's result code and intent back to MainActivity, as the platform would
        // when the login finishes.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
    }

    /** Writes a 640 x 480 JPEG photo of white discs of these radii on black, six to a row 100 px apart from (40, 50). */
    public static File writeDiscs(File file, int... radii) throws IOException {
        // Disc i is centred at (40 + (i % 6) × 100, 50 + (i / 6) × 100); disc 7 is at (140, 150).
        // With no radii the photo is plain black.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int i = 0; i < radii.length; i++) {
            canvas.drawCircle(40 + (i % 6) * 100, 50 + (i / 6) * 100, radii[i], white);
        }
        // Parent folders are created, so a path into a new folder works.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The gallery's answer to the ACTION_PICK the activity started: the picture, as the media store lists it. */
    public static ShadowActivity.IntentForResult pickFromGallery(Activity activity, File picture) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Fails unless the last activity started for result was a gallery pick.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, picture.getPath());
        // MediaRows gives the row an id equal to its position, and the content Uri carrying it is
        // returned as the pick.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        return request;
    }

    /**
     * Home's open image with the file explorer as the open option: picks the file of this name in
     * the folder the explorer opens at, and hands the explorer's result back to the app.
     */
    public static ShadowActivity.IntentForResult openFromExplorer(MainActivity main, String name) {
        // These two switches make the open image button start the file explorer instead of the
        // gallery.
        Preferences.putBoolean(main, "use_gallery_switch", false);
        Preferences.putBoolean(main, "use_explorer_switch", true);
        click(main.findViewById(R.id.txtOpenGallery));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Built from the request's intent so it carries home's key.
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, pick.intent).setup().visible().get();
        RecyclerView list = explorer.findViewById(R.id.recycler_view);
        // Clicks every row whose text equals name; if none matches, nothing is selected before the
        // check.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                click(list.getChildAt(i));
            }
        }
        shadowOf(explorer).clickMenuItem(R.id.action_check);
        // The check must finish the explorer, or its result code and intent are not final.
        assertTrue(explorer.isFinishing());
        shadowOf(main).receiveResult(pick.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        idle();
        return pick;
    }

    /**
     * Home's open image through the file explorer: a photo of discs of these radii in the folder it
     * opens at, then Count, until each disc is tagged.
     */
    public static void openAndCount(MainActivity main, String name, int... radii) throws Exception {
        writeDiscs(new File(AppUtils.getCloudRoot(main), name), radii);
        openFromExplorer(main, name);
        click(main.findViewById(R.id.content).findViewById(R.id.btnCount));
        // Counting runs in the background; the loop waits until there is one tag per disc drawn.
        waitFor(() -> main.tags.size() == radii.length);
    }

    /**
     * The device's media store as an app built for API 23 sees it (legacy storage): a row keeps
     * its file's path in the DATA column.
     */
    public static final class MediaRows extends ContentProvider {
        /**
         * Row ids are positions counted from 1; rows are never removed, so an id keeps pointing at
         * its row.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copied, so later changes to the caller's values do not alter the stored row.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Selection, args and order are ignored; the Uri's id alone picks the row, and an
            // unknown id throws.
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            // Only the requested columns are returned, in the order asked.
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

        /** The media scanner, which the platform asks when a file Uri goes to the camera: it lists the file in a new row. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the file path; the new row's Uri is returned under EXTRA_STREAM.
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
            return out;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are never deleted; this returns 0.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Rows are never updated; this returns 0.
            return 0;
        }
    }
}
