package com.evsaro.counting.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.android.vending.billing.StandInBillingService;
import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.server.BackendServer;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countpipes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The feedback screen from the home screen's menu, sent to the backend stand-in. */
// NATIVE graphics: the same sandbox as the other app tests, so the native counting library loads once
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private File feedbackDir;

    @Before
    public void setUp() throws IOException {
        File data = tmp.newFolder();
        feedbackDir = new File(data, "feedback");
        server = AppDriver.startBackend(data);
    }

    @After
    public void tearDown() {
        server.stop();
        // the session lives as long as the app's process, which ends with the test
        UserSession.instance = null;
    }

    @Test
    public void guestSendsFeedbackWithoutPhoto() throws Exception {
        MainActivity main = openFeedback(AppDriver.startHome());
        text(main, "Counts too many");
        AppDriver.click(main.findViewById(R.id.btnSend));

        String sent = awaitSent("SubmitAnonymousFeedbackWithImageAndText");
        assertTrue(sent, sent.contains("User feedback: Counts too many"));
        AppDriver.waitFor(() -> content(main) instanceof WelcomeFragment);
    }

    @Test
    public void loggedInUserSendsFeedbackWithPhoto() throws Exception {
        MainActivity main = AppDriver.startHome();
        backToMain(main, logIn(main, server, "ann@example.com"));
        openFeedback(main);
        text(main, "See the photo");
        AppDriver.click(main.findViewById(R.id.btnAttach));
        File photo = picture(tmp.newFile("photo.png"));
        pick(main, photo);
        AppDriver.click(main.findViewById(R.id.btnSend));

        String sent = awaitSent("SubmitFeedbackWithImageAndText");
        assertTrue(sent, sent.contains("\"sessionToken\"") && sent.contains("\"textFileName\""));
        File[] attached = feedbackDir.listFiles((dir, name) -> name.endsWith("-photo.png"));
        assertEquals(1, attached.length);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(attached[0].toPath()));
    }

    @Test
    public void emptyMessageIsSentOnlyWhenConfirmedAndWithItsDetails() throws Exception {
        MainActivity main = openFeedback(AppDriver.startHome());
        AppDriver.click(main.findViewById(R.id.btnSend));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        AppDriver.click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(!feedbackDir.exists());

        AppDriver.click(main.findViewById(R.id.btnSend));
        AppDriver.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        String sent = awaitSent("SubmitAnonymousFeedbackWithImageAndText");
        assertTrue(sent, sent.contains("Application version:1.0.236"));
    }

    @Test
    public void draftIsKeptPerUser() throws Exception {
        MainActivity main = openFeedback(AppDriver.startHome());
        text(main, "guest draft");
        AppDriver.click(main.topBarController.getLabel(0));
        openFeedback(main);
        assertEquals("guest draft", text(main, null));
        AppDriver.click(main.topBarController.getLabel(0));

        backToMain(main, logIn(main, server, "bob@example.com"));
        openFeedback(main);
        assertEquals("", text(main, null));
        text(main, "bob's draft");
        AppDriver.click(main.topBarController.getLabel(0));
        openFeedback(main);
        assertEquals("bob's draft", text(main, null));
    }

    /** Drawer → Feedback, as the home screen's menu opens it. */
    static MainActivity openFeedback(MainActivity main) {
        main.drawerList.performItemClick(null, 1, 1);
        AppDriver.idle();
        assertTrue(content(main) instanceof FeedbackFragment);
        return main;
    }

    static android.app.Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Types into the message field (null: only reads it). */
    private static String text(MainActivity main, String typed) {
        EditText field = (EditText) main.findViewById(R.id.txtIssue);
        if (typed != null) {
            field.setText(typed);
        }
        return field.getText().toString();
    }

    private String awaitSent(String method) throws Exception {
        AppDriver.waitFor(() -> feedbackDir.list((dir, name) -> name.endsWith("-" + method + ".json")) != null
                && feedbackDir.list((dir, name) -> name.endsWith("-" + method + ".json")).length == 1);
        File[] sent = feedbackDir.listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, sent.length);
        return new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
    }

    /** Signs up on the backend stand-in and logs in on the app's Login screen (drawer → Account). */
    public static LoginActivity logIn(MainActivity main, BackendServer server, String email) throws Exception {
        LoginActivity login = openAccount(main);
        AppDriver.click(login.findViewById(R.id.textViewLogin));
        return signIn(login, server, email);
    }

    /** Drawer → Account: the account screens, with the store's billing service where it binds. */
    static LoginActivity openAccount(MainActivity main) {
        StandInBillingService.bind(RuntimeEnvironment.getApplication());
        main.drawerList.performItemClick(null, 2, 2);
        AppDriver.idle();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppDriver.idle();
        return login;
    }

    /** Signs up on the backend stand-in, then logs in on the Login screen shown; ends on the account screen. */
    static LoginActivity signIn(LoginActivity login, BackendServer server, String email) throws Exception {
        HttpURLConnection signUp = (HttpURLConnection) new URL(server.url()
                + "RegisterNewUserWithCompleteInfoAndCompanyAndAddress?user=" + email + "&pwd=" + AppUtils.md5Hex("secret1")).openConnection();
        assertEquals(200, signUp.getResponseCode());
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
        AppDriver.click(login.findViewById(R.id.btnLogin));
        AppDriver.waitFor(() -> content(login) instanceof AccountInfoFragment);
        return login;
    }

    /** Back out of the account screen into the app. */
    public static void backToMain(MainActivity main, LoginActivity login) {
        login.onBackPressed();
        AppDriver.idle();
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppDriver.idle();
    }

    /** A small PNG picture written to file. */
    static File picture(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff808080);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The gallery's answer to the ACTION_PICK the screen started: the picked picture. */
    static void pick(Activity activity, File picture) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        AppDriver.idle();
    }

    /** The device's gallery: one picture, its file path in the DATA column. */
    public static final class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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
}
