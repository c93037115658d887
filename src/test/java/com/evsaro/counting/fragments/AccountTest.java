package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.server.BackendServer;
import com.evsaro.counting.session.SignUpDraft;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs, from the home screen's drawer → Account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String EMAIL = "ann@example.com";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private BackendServer server;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private Intent accountIntent;

    @Before
    public void setUp() throws Exception {
        UserSession.instance = null;
        SignUpDraft.getInstance().clear();
        // Ann has an account on the server; no account is stored on the device yet.
        Files.write(new File(dir.getRoot(), "accounts.json").toPath(), ("{\"" + EMAIL + "\":{\"email\":\"" + EMAIL
                + "\",\"pwd\":\"" + AppUtils.md5Hex("secret1") + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}}")
                .getBytes(StandardCharsets.UTF_8));
        server = AppDriver.startBackend(dir.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startApp() {
        mainController = AppDriver.start();
        main = mainController.get();
        View next = main.findViewById(R.id.linkContinueTo);
        if (next != null) {
            AppDriver.click(next);
        }
    }

    /** Drawer → Account: the LoginActivity that MainActivity starts for its result. */
    private LoginActivity openAccount() {
        main.drawerList.performItemClick(null, 2, 2);
        AppDriver.idle();
        accountIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, accountIntent).setup().get();
        AppDriver.idle();
        return login;
    }

    /** Start → Account → Log in (from the plan screen) → email and password → Log in. */
    private LoginActivity logIn(String email, String password) {
        startApp();
        LoginActivity login = openAccount();
        assertTrue(shown(login) instanceof SubscribeFragment);
        AppDriver.click(login.findViewById(R.id.textViewLogin));
        type(login, R.id.editTextUsername, email);
        type(login, R.id.editTextPassword, password);
        AppDriver.click(login.findViewById(R.id.btnLogin));
        return login;
    }

    private LoginActivity loggedIn() throws Exception {
        final LoginActivity login = logIn(EMAIL, "secret1");
        AppDriver.waitFor(() -> shown(login) instanceof AccountInfoFragment);
        return login;
    }

    private static Fragment shown(LoginActivity login) {
        return login.getFragmentManager().findFragmentById(R.id.content);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the last dialog shown that is not a progress dialog, or null. */
    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null
                : String.valueOf(shadowOf(d).getMessage());
    }

    private static JSONObject stored(Activity activity) throws Exception {
        return new JSONObject(Preferences.getString(activity, "__PrefUtils.PREFS_ACCOUNTS__", "{}")).getJSONObject(EMAIL);
    }

    private JSONObject onServer(String email) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir.getRoot(), "accounts.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject(email);
    }

    private static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void signUp() throws Exception {
        startApp();
        final LoginActivity login = openAccount();
        AppDriver.click(login.findViewById(R.id.textViewSignOut));
        type(login, R.id.editTextEmail, "bob@example.com");
        type(login, R.id.editTextPassword, "secret2");
        type(login, R.id.editTextConfirmPassword, "secret2");
        type(login, R.id.editTextFirstName, "Bob");
        type(login, R.id.editTextCompanyName, "Pipes Inc");
        login.findViewById(R.id.checkboxTOS).performClick();
        AppDriver.click(login.findViewById(R.id.btnSignUp));
        AppDriver.waitFor(() -> shown(login) instanceof AccountInfoFragment);

        JSONObject account = onServer("bob@example.com");
        assertEquals(AppUtils.md5Hex("secret2"), account.getString("pwd"));
        assertEquals("Pipes Inc", account.getString("companyName"));
        // deviceInfo is model|id|Android <release>|model; appInfo would end in "|Android".
        assertTrue(account.getJSONArray("devices").getString(0).contains("|Android "));
        assertEquals("bob@example.com", text(login, R.id.textUserNameEmail));
        assertEquals(login.getString(R.string.standard_user_count_limit), text(login, R.id.countLimitText));
        assertTrue(UserSession.getInstance().loggedIn);
    }

    @Test
    public void logInOnline() throws Exception {
        LoginActivity login = loggedIn();

        assertEquals(EMAIL, text(login, R.id.textUserNameEmail));
        JSONObject account = stored(login);
        assertTrue(account.getBoolean("isLoggedIn"));
        assertEquals(AppUtils.md5Hex("secret1"), account.getString("password"));
        assertEquals(10, account.getInt("maxCount"));
        assertEquals(10, UserSession.getInstance().maxCount);
    }

    /** Ann's account as the app stores it on the device after an earlier session (its token long gone). */
    private static void storeAccount(boolean loggedIn) throws Exception {
        JSONObject account = new JSONObject().put("email", EMAIL).put("password", AppUtils.md5Hex("secret1"))
                .put("sessionId", "old").put("maxCount", 10).put("expirationDate", 0).put("bufferDays", 0)
                .put("isLoggedIn", loggedIn);
        RuntimeEnvironment.getApplication().getSharedPreferences("SESSION", Context.MODE_PRIVATE).edit()
                .putString("__PrefUtils.PREFS_ACCOUNTS__", new JSONObject().put(EMAIL, account).toString()).commit();
    }

    @Test
    public void logInOfflineFromTheStoredAccount() throws Exception {
        storeAccount(false);
        setOffline();
        final LoginActivity login = logIn(EMAIL, "secret1");

        assertTrue(shown(login) instanceof AccountInfoFragment);
        assertTrue(stored(login).getBoolean("isLoggedIn"));
        assertTrue(UserSession.getInstance().loggedIn);
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        final LoginActivity login = logIn(EMAIL, "secret9");
        AppDriver.waitFor(() -> dialog() != null);
        assertEquals("Wrong user name or password.", dialog());

        type(login, R.id.editTextPassword, "");
        AppDriver.click(login.findViewById(R.id.btnLogin));
        assertEquals(login.getString(R.string.error_login_2), dialog());
        assertTrue(shown(login) instanceof LoginFragment);
        assertFalse(UserSession.getInstance().loggedIn);
    }

    @Test
    public void recoverPassword() throws Exception {
        startApp();
        final LoginActivity login = openAccount();
        AppDriver.click(login.findViewById(R.id.textViewLogin));
        AppDriver.click(login.findViewById(R.id.textViewLostPassword));
        type(login, R.id.editTextEmail, EMAIL);
        AppDriver.click(login.findViewById(R.id.btnSendEmail));
        AppDriver.waitFor(() -> shown(login) instanceof LoginFragment);

        assertEquals(login.getString(R.string.recover_password_success), dialog());
    }

    @Test
    public void myInfo() throws Exception {
        LoginActivity login = loggedIn();
        AppDriver.click(login.findViewById(R.id.ll_info));

        assertTrue(shown(login) instanceof MyInfoFragment);
        assertEquals(EMAIL, text(login, R.id.myInfoEmailText));
        assertEquals("Ann Lee", text(login, R.id.myInfoFirstAndLastName));
    }

    @Test
    public void changePassword() throws Exception {
        final LoginActivity login = loggedIn();
        AppDriver.click(login.findViewById(R.id.ll_info));
        AppDriver.click(login.findViewById(R.id.txtChangePassword));
        type(login, R.id.oldPasswordTextView, "secret1");
        type(login, R.id.newPasswordTextView, "secret3");
        type(login, R.id.confirmPasswordTextView, "secret3");
        AppDriver.click(login.findViewById(R.id.btnSave));
        AppDriver.waitFor(() -> shown(login) instanceof MyInfoFragment);

        assertEquals(login.getString(R.string.change_password_success), dialog());
        assertEquals(AppUtils.md5Hex("secret3"), onServer(EMAIL).getString("pwd"));
        assertEquals(AppUtils.md5Hex("secret3"), stored(login).getString("password"));
    }

    @Test
    public void expiredSessionIsRenewedByLoggingInAgain() throws Exception {
        storeAccount(true);
        startApp();
        final LoginActivity login = openAccount();
        AppDriver.waitFor(() -> shown(login) instanceof AccountInfoFragment);
        AppDriver.click(login.findViewById(R.id.ll_info));
        AppDriver.click(login.findViewById(R.id.txtChangePassword));
        type(login, R.id.oldPasswordTextView, "secret1");
        type(login, R.id.newPasswordTextView, "secret3");
        type(login, R.id.confirmPasswordTextView, "secret3");
        AppDriver.click(login.findViewById(R.id.btnSave));
        AppDriver.waitFor(() -> shown(login) instanceof MyInfoFragment);

        assertEquals(AppUtils.md5Hex("secret3"), onServer(EMAIL).getString("pwd"));
        assertFalse("old".equals(stored(login).getString("sessionId")));
    }

    @Test
    public void editContactInfo() throws Exception {
        final LoginActivity login = loggedIn();
        AppDriver.click(login.findViewById(R.id.ll_info));
        AppDriver.click(login.findViewById(R.id.txtContactInfo));
        type(login, R.id.contactInfoFirstName, "Annie");
        type(login, R.id.contactInfoPhoneNumber, "555 0100");
        AppDriver.click(login.topBar.getLabel(2));
        AppDriver.waitFor(() -> shown(login) instanceof MyInfoFragment);

        assertEquals("Annie", onServer(EMAIL).getString("firstName"));
        assertEquals("555 0100", onServer(EMAIL).getString("phone"));
        assertEquals("555 0100", stored(login).getString("phoneNumber"));
        assertEquals("Annie Lee", text(login, R.id.myInfoFirstAndLastName));
    }

    @Test
    public void signOut() throws Exception {
        LoginActivity login = loggedIn();
        AppDriver.click(login.findViewById(R.id.textViewSignOutAccount));
        assertTrue(shown(login) instanceof SubscribeFragment);
        assertEquals(login.getString(R.string.login), text(login, R.id.textViewLogin));

        AppDriver.click(login.topBar.getLabel(0));
        assertTrue(login.isFinishing());
        assertFalse(stored(login).getBoolean("isLoggedIn"));
        mainController.pause();
        shadowOf(main).receiveResult(accountIntent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        mainController.resume();
        AppDriver.idle();
        // Back on the main screen, the logout restarts it afresh.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserSession.getInstance().loggedIn);
    }
}
