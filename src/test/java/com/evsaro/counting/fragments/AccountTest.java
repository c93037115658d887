/*
 * Drives the account screens with real taps, from the home screen's drawer into LoginActivity.
 * Each result is checked in three places: the accounts.json the server keeps under device.data,
 * the account AppDriver reads back from the device, and the UserSession singleton. Every test
 * starts from setUp's server account with no account stored on the device, so LoginActivity first
 * shows SubscribeFragment. openAccount, logIn and loggedIn build on one another, so a test can
 * start already signed in on the account screen. Passwords are compared as md5Hex digests, kept on
 * the server as pwd and on the device as password.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countpipes.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account jobs, from the home screen's drawer → Account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The address that setUp registers on the server and that the later tests log in with, store
     * and look up by.
     */
    private static final String EMAIL = "ann@example.com";

    /**
     * Supplies device.server, where setUp registers the account, and device.data, whose
     * accounts.json onServer reads.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device();

    /**
     * Kept as fields so that signOut can pause and resume the main screen and hand it
     * LoginActivity's result.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Ann has an account on the server; no account is stored on the device yet.
        AppDriver.signUp(device.server, EMAIL, "secret1", "firstName=Ann", "lastName=Lee");
    }

    /** Start → drawer → Account: the LoginActivity that MainActivity starts for its result. */
    private LoginActivity openAccount() {
        mainController = AppDriver.start();
        main = AppDriver.home(mainController);
        return AppDriver.openAccount(main);
    }

    /** Start → Account → Log in (from the plan screen) → email and password → Log in. */
    private LoginActivity logIn(String email, String password) {
        LoginActivity login = openAccount();
        // With no account stored, the account screen opens on the plan screen, so the Log in link
        // is reached from there.
        assertTrue(AppDriver.content(login) instanceof SubscribeFragment);
        AppDriver.click(login.findViewById(R.id.textViewLogin));
        AppDriver.logIn(login, email, password);
        return login;
    }

    private LoginActivity loggedIn() throws Exception {
        final LoginActivity login = logIn(EMAIL, "secret1");
        // The account info screen appears only after the server has answered, so this wait covers
        // the round trip.
        AppDriver.waitFor(() -> AppDriver.content(login) instanceof AccountInfoFragment);
        return login;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private JSONObject onServer(String email) throws Exception {
        // Reads the server's accounts.json, an object keyed by email, and returns that account's
        // record; getJSONObject throws if the email has no entry.
        return new JSONObject(new String(Files.readAllBytes(new File(device.data, "accounts.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject(email);
    }

    @Test
    public void signUp() throws Exception {
        final LoginActivity login = openAccount();
        // On the plan screen, textViewSignOut opens the sign-up form that the following lines fill
        // in.
        AppDriver.click(login.findViewById(R.id.textViewSignOut));
        type(login, R.id.editTextEmail, "bob@example.com");
        type(login, R.id.editTextPassword, "secret2");
        type(login, R.id.editTextConfirmPassword, "secret2");
        type(login, R.id.editTextFirstName, "Bob");
        type(login, R.id.editTextCompanyName, "Pipes Inc");
        login.findViewById(R.id.checkboxTOS).performClick();
        AppDriver.click(login.findViewById(R.id.btnSignUp));
        AppDriver.waitFor(() -> AppDriver.content(login) instanceof AccountInfoFragment);

        JSONObject account = onServer("bob@example.com");
        // The server keeps the md5 hex digest of the password under pwd, not the password itself.
        assertEquals(AppUtils.md5Hex("secret2"), account.getString("pwd"));
        assertEquals("Pipes Inc", account.getString("companyName"));
        // deviceInfo is model|id|Android <release>|model; appInfo would end in "|Android".
        assertTrue(account.getJSONArray("devices").getString(0).contains("|Android "));
        assertEquals("bob@example.com", AppDriver.text(login, R.id.textUserNameEmail));
        assertEquals(login.getString(R.string.standard_user_count_limit), AppDriver.text(login, R.id.countLimitText));
        assertTrue(UserSession.getInstance().loggedIn);
    }

    @Test
    public void logInOnline() throws Exception {
        LoginActivity login = loggedIn();

        assertEquals(EMAIL, AppDriver.text(login, R.id.textUserNameEmail));
        JSONObject account = AppDriver.storedAccount(EMAIL);
        assertTrue(account.getBoolean("isLoggedIn"));
        assertEquals(AppUtils.md5Hex("secret1"), account.getString("password"));
        // The count limit from the login reply is kept both in the stored account and in the
        // session.
        assertEquals(10, account.getInt("maxCount"));
        assertEquals(10, UserSession.getInstance().maxCount);
    }

    /** Ann's account as the app stores it on the device after an earlier session (its token long gone). */
    private static void storeAccount(boolean loggedIn) throws Exception {
        // The loggedIn flag decides how the account screen opens.
        // expiredSessionIsRenewedByLoggingInAgain opens it signed in, and
        // logInOfflineFromTheStoredAccount opens it at the plan screen.
        AppDriver.storeAccount(new JSONObject().put("email", EMAIL).put("password", AppUtils.md5Hex("secret1"))
                .put("sessionId", "old").put("maxCount", 10).put("expirationDate", 0).put("bufferDays", 0)
                .put("isLoggedIn", loggedIn));
    }

    @Test
    public void logInOfflineFromTheStoredAccount() throws Exception {
        storeAccount(false);
        // With the network off, the login can succeed only against the digest stored on the
        // device, so the checks follow without a wait.
        AppDriver.offline();
        final LoginActivity login = logIn(EMAIL, "secret1");

        assertTrue(AppDriver.content(login) instanceof AccountInfoFragment);
        assertTrue(AppDriver.storedAccount(EMAIL).getBoolean("isLoggedIn"));
        assertTrue(UserSession.getInstance().loggedIn);
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        final LoginActivity login = logIn(EMAIL, "secret9");
        // The wrong password is refused only after the server's reply, so the test waits for the
        // dialog.
        AppDriver.waitFor(() -> AppDriver.dialogMessage() != null);
        assertEquals("Wrong user name or password.", AppDriver.dialogMessage());

        // An empty password is refused on the device. Its message is checked right after the
        // click, and the screen stays on LoginFragment.
        type(login, R.id.editTextPassword, "");
        AppDriver.click(login.findViewById(R.id.btnLogin));
        assertEquals(login.getString(R.string.error_login_2), AppDriver.dialogMessage());
        assertTrue(AppDriver.content(login) instanceof LoginFragment);
        assertFalse(UserSession.getInstance().loggedIn);
    }

    @Test
    public void recoverPassword() throws Exception {
        final LoginActivity login = openAccount();
        AppDriver.click(login.findViewById(R.id.textViewLogin));
        AppDriver.click(login.findViewById(R.id.textViewLostPassword));
        type(login, R.id.editTextEmail, EMAIL);
        AppDriver.click(login.findViewById(R.id.btnSendEmail));
        // A successful request returns to the login form and leaves the success message in the
        // dialog.
        AppDriver.waitFor(() -> AppDriver.content(login) instanceof LoginFragment);

        assertEquals(login.getString(R.string.recover_password_success), AppDriver.dialogMessage());
    }

    /** Account screen → My info → Change password: secret1 to secret3, back on My info. */
    private static void changePassword(LoginActivity login) throws Exception {
        // Needs the account screen to be showing already. It covers the server's reply by waiting
        // for My info to come back.
        AppDriver.click(login.findViewById(R.id.ll_info));
        AppDriver.click(login.findViewById(R.id.txtChangePassword));
        type(login, R.id.oldPasswordTextView, "secret1");
        type(login, R.id.newPasswordTextView, "secret3");
        type(login, R.id.confirmPasswordTextView, "secret3");
        AppDriver.click(login.findViewById(R.id.btnSave));
        AppDriver.waitFor(() -> AppDriver.content(login) instanceof MyInfoFragment);
    }

    @Test
    public void changePassword() throws Exception {
        LoginActivity login = loggedIn();
        changePassword(login);

        assertEquals(login.getString(R.string.change_password_success), AppDriver.dialogMessage());
        // The new digest must reach both the server's record and the account stored on the device.
        assertEquals(AppUtils.md5Hex("secret3"), onServer(EMAIL).getString("pwd"));
        assertEquals(AppUtils.md5Hex("secret3"), AppDriver.storedAccount(EMAIL).getString("password"));
    }

    @Test
    public void expiredSessionIsRenewedByLoggingInAgain() throws Exception {
        // A stored account marked logged in opens the account screen without a login, but it
        // carries session id old. After the change, the stored id differs, so a new session was
        // obtained on the way.
        storeAccount(true);
        final LoginActivity login = openAccount();
        AppDriver.waitFor(() -> AppDriver.content(login) instanceof AccountInfoFragment);
        changePassword(login);

        assertEquals(AppUtils.md5Hex("secret3"), onServer(EMAIL).getString("pwd"));
        assertFalse("old".equals(AppDriver.storedAccount(EMAIL).getString("sessionId")));
    }

    @Test
    public void myInfoShowsTheAccountAndEditsItsContactInfo() throws Exception {
        final LoginActivity login = loggedIn();
        AppDriver.click(login.findViewById(R.id.ll_info));
        assertTrue(AppDriver.content(login) instanceof MyInfoFragment);
        assertEquals(EMAIL, AppDriver.text(login, R.id.myInfoEmailText));
        assertEquals("Ann Lee", AppDriver.text(login, R.id.myInfoFirstAndLastName));

        AppDriver.click(login.findViewById(R.id.txtContactInfo));
        type(login, R.id.contactInfoFirstName, "Annie");
        type(login, R.id.contactInfoPhoneNumber, "555 0100");
        // Label 2 of the top bar is Done, which sends the contact info; the wait covers the
        // server's reply.
        AppDriver.click(login.topBar.getLabel(2));
        AppDriver.waitFor(() -> AppDriver.content(login) instanceof MyInfoFragment);

        assertEquals("Annie", onServer(EMAIL).getString("firstName"));
        assertEquals("555 0100", onServer(EMAIL).getString("phone"));
        // The server calls the field phone, while the device's stored account calls it
        // phoneNumber.
        assertEquals("555 0100", AppDriver.storedAccount(EMAIL).getString("phoneNumber"));
        assertEquals("Annie Lee", AppDriver.text(login, R.id.myInfoFirstAndLastName));
    }

    @Test
    public void contactInfoSentThenLeftWithBackIsStillSaved() throws Exception {
        final LoginActivity login = loggedIn();
        AppDriver.click(login.findViewById(R.id.ll_info));
        AppDriver.click(login.findViewById(R.id.txtContactInfo));
        type(login, R.id.contactInfoPhoneNumber, "555 0100");
        // Done, then Back before the server has answered
        login.topBar.getLabel(2).performClick();
        AppDriver.click(login.topBar.getLabel(0));
        assertTrue(AppDriver.content(login) instanceof MyInfoFragment);
        // The reply still updates the session after the contact screen was left, and the wait ends
        // only when it has.
        AppDriver.waitFor(() -> "555 0100".equals(UserSession.getInstance().phoneNumber));

        assertEquals("555 0100", AppDriver.storedAccount(EMAIL).getString("phoneNumber"));
        assertTrue(AppDriver.content(login) instanceof MyInfoFragment);
    }

    @Test
    public void signOut() throws Exception {
        LoginActivity login = loggedIn();
        // Signing out returns the account screen to the plan screen, with its Log in link.
        AppDriver.click(login.findViewById(R.id.textViewSignOutAccount));
        assertTrue(AppDriver.content(login) instanceof SubscribeFragment);
        assertEquals(login.getString(R.string.login), AppDriver.text(login, R.id.textViewLogin));

        // Back finishes LoginActivity and clears isLoggedIn in the stored account. The test then
        // delivers LoginActivity's result to MainActivity itself, between pause and resume as the
        // system would, and lets the main looper run.
        AppDriver.click(login.topBar.getLabel(0));
        assertTrue(login.isFinishing());
        assertFalse(AppDriver.storedAccount(EMAIL).getBoolean("isLoggedIn"));
        mainController.pause();
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        mainController.resume();
        AppDriver.idle();
        // Back on the main screen, the logout restarts it afresh.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserSession.getInstance().loggedIn);
    }
}
