/*
 * Sends feedback through the app's screens and checks what arrives. The server writes each request
 * into device.data/feedback as a file named after its method, and awaitSent reads the one that
 * matches. Guests send SubmitAnonymousFeedbackWithImageAndText, and signed-in users send
 * SubmitFeedbackWithImageAndText with a session token; an attached photo arrives as its own
 * -photo.jpg file. Other tests stop the server or pause the activity mid-send, to check that the
 * sending dialogs close and the error is shown.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.countpipes.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The feedback screen from the home screen's menu, and the count screen's error feedback, sent to the backend stand-in. */
// NATIVE graphics: the same sandbox as the other app tests, so the native counting library loads once
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackFragmentTest {

    /**
     * Storage permissions let the app read the pictures written for the count screen and the
     * gallery pick.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    private File feedbackDir;

    @Before
    public void setUp() {
        // The server's folder for received feedback. It exists only once something has been sent,
        // which emptyMessageIsSentOnlyWhenConfirmedAndWithItsDetails relies on.
        feedbackDir = new File(device.data, "feedback");
    }

    @Test
    public void guestSendsFeedbackWithoutPhoto() throws Exception {
        MainActivity main = openFeedback(AppDriver.startHome());
        text(main, "Counts too many");
        AppDriver.click(main.findViewById(R.id.btnSend));

        String sent = awaitSent("SubmitAnonymousFeedbackWithImageAndText");
        // The typed message goes out after the prefix User feedback:.
        assertTrue(sent, sent.contains("User feedback: Counts too many"));
        AppDriver.waitFor(() -> AppDriver.content(main) instanceof WelcomeFragment);
    }

    @Test
    public void loggedInUserSendsFeedbackWithPhoto() throws Exception {
        MainActivity main = AppDriver.startHome();
        AppDriver.logInFromHome(main, device.server, "ann@example.com");
        openFeedback(main);
        text(main, "See the photo");
        AppDriver.click(main.findViewById(R.id.btnAttach));
        // The photo is written outside the app and picked through the gallery after Attach.
        File photo = AppDriver.writeDiscs(device.newFile("photo.jpg"), 20);
        AppDriver.pickFromGallery(main, photo);
        AppDriver.click(main.findViewById(R.id.btnSend));

        String sent = awaitSent("SubmitFeedbackWithImageAndText");
        assertTrue(sent, sent.contains("\"sessionToken\"") && sent.contains("\"textFileName\""));
        File[] attached = feedbackDir.listFiles((dir, name) -> name.endsWith("-photo.jpg"));
        assertEquals(1, attached.length);
        // The attachment must arrive byte for byte as it was picked.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(attached[0].toPath()));
    }

    @Test
    public void removedPhotoIsNotSent() throws Exception {
        MainActivity main = openFeedback(AppDriver.startHome());
        text(main, "No photo after all");
        AppDriver.click(main.findViewById(R.id.btnAttach));
        AppDriver.pickFromGallery(main, AppDriver.writeDiscs(device.newFile("photo.jpg"), 20));
        // A second Attach on a chosen photo removes it, so the request carries no
        // base64Attachement field.
        AppDriver.click(main.findViewById(R.id.btnAttach));
        AppDriver.click(main.findViewById(R.id.btnSend));

        String sent = awaitSent("SubmitAnonymousFeedbackWithImageAndText");
        assertTrue(sent, !sent.contains("base64Attachement"));
    }

    /** The backend is gone: the failure is told while the screen shows, and when the user comes back to it. */
    @Test
    public void failedSendIsToldAndItsSendingDialogCloses() throws Exception {
        ActivityController<MainActivity> app = AppDriver.start();
        MainActivity main = openFeedback(AppDriver.home(app));
        device.server.stop();
        text(main, "Counts too many");
        main.findViewById(R.id.btnSend).performClick();
        // Send goes through a bare performClick, and the progress dialog is taken as the latest
        // dialog before any reply.
        ProgressDialog sending = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.waitFor(() -> !sending.isShowing());
        assertEquals(main.getString(R.string.error_feedback), AppDriver.dialogMessage());
        AppDriver.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));

        main.findViewById(R.id.btnSend).performClick();
        ProgressDialog again = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The second failure comes while the activity is paused: the dialog must still close, and
        // the error must be shown once it resumes.
        app.pause();
        AppDriver.waitFor(() -> !again.isShowing());
        app.resume();
        assertEquals(main.getString(R.string.error_feedback), AppDriver.dialogMessage());
    }

    /** A count that fails offers to send the photo; a reply that comes while the screen is paused still closes the sending dialog. */
    @Test
    public void countErrorFeedbackAnsweredWhilePausedClosesItsSendingDialog() throws Exception {
        ActivityController<MainActivity> app = AppDriver.start();
        MainActivity main = AppDriver.home(app);
        // Removing the configuration file makes Count fail and offer to send the photo.
        assertTrue(new File(main.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath,
                main.getString(R.string.config_filename)).delete());
        AppDriver.writeDiscs(new File(AppUtils.getCloudRoot(main), "discs.jpg"), 20, 20, 20);
        AppDriver.openFromExplorer(main, "discs.jpg");
        AppDriver.click(main.findViewById(R.id.btnCount));
        AppDriver.waitFor(() -> main.findViewById(R.id.alertDialogMessage).isShown());
        CountScreenFragment count = (CountScreenFragment) AppDriver.content(main);
        main.findViewById(R.id.alertDialogButton1).performClick();
        // Send the photo, then pause: the reply arrives while paused and must still dismiss the
        // fragment's sendingDialog.
        app.pause();
        awaitSent("SubmitAnonymousFeedbackWithImageAndText");
        AppDriver.waitFor(() -> !count.sendingDialog.isShowing());
        app.resume();
    }

    @Test
    public void emptyMessageIsSentOnlyWhenConfirmedAndWithItsDetails() throws Exception {
        MainActivity main = openFeedback(AppDriver.startHome());
        AppDriver.click(main.findViewById(R.id.btnSend));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button of the empty-message question returns without sending, so the
        // feedback folder is never made.
        AppDriver.click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(!feedbackDir.exists());

        AppDriver.click(main.findViewById(R.id.btnSend));
        // The neutral button sends the empty message anyway, with the app's version among the
        // details.
        AppDriver.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        String sent = awaitSent("SubmitAnonymousFeedbackWithImageAndText");
        assertTrue(sent, sent.contains("Application version:1.0.236"));
    }

    @Test
    public void draftIsKeptPerUser() throws Exception {
        MainActivity main = openFeedback(AppDriver.startHome());
        text(main, "guest draft");
        AppDriver.back(main);
        openFeedback(main);
        // The guest's draft survives leaving the screen and reopening it.
        assertEquals("guest draft", text(main, null));
        AppDriver.back(main);

        AppDriver.logInFromHome(main, device.server, "bob@example.com");
        openFeedback(main);
        // After another user logs in, the field starts empty, and that user's draft is kept apart
        // from the guest's.
        assertEquals("", text(main, null));
        text(main, "bob's draft");
        AppDriver.back(main);
        openFeedback(main);
        assertEquals("bob's draft", text(main, null));
    }

    /** Drawer → Feedback, as the home screen's menu opens it. */
    private static MainActivity openFeedback(MainActivity main) {
        // Item 1 of the drawer opens Feedback.
        AppDriver.drawer(main, 1);
        assertTrue(AppDriver.content(main) instanceof FeedbackFragment);
        return main;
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
        // Waits until exactly one file ending in -method.json exists; File.list returns null while
        // the folder is missing.
        AppDriver.waitFor(() -> feedbackDir.list((dir, name) -> name.endsWith("-" + method + ".json")) != null
                && feedbackDir.list((dir, name) -> name.endsWith("-" + method + ".json")).length == 1);
        File[] sent = feedbackDir.listFiles((dir, name) -> name.endsWith(".json"));
        // Then only one .json file may exist in all, so no other request went out alongside it.
        assertEquals(1, sent.length);
        return new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
    }
}
