/*
 * Exercises the plan and purchase screens of LoginActivity, reached either from the home screen's
 * account tool or from the count limit's prompt, against the server and store held by the Device
 * rule. setUp signs the user up so every test has a session id, and storeAccount writes that
 * session into the stored account. openStoredAccount, openManagePlan and openAccount then add the
 * steps each test needs on top of it. Because each buy is answered unpaid or refused, assertPlan
 * checks that the session's maxCount and the stored maxCount and expiration stay where
 * storeAccount put them. Online tests wait for the CHECKED preference so the backend's account
 * check has finished before they assert.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CheckBox;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.AppDriver;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countpipes.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plans from the app's start: Account (home screen's account tool) or the count limit's prompt,
 * then select plan, checkout, buy, extend, upgrade, manage plan and downgrade, against the backend
 * stand-in (refuses licences and purchases) and the store stand-in (answers unpaid).
 */
// NATIVE graphics: the same sandbox as the other app tests, so the native counting library loads once
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlansTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret1";
    // written by the app each time the backend has answered its account check (GetCacheInfo)
    private static final String CHECKED = "__PREFS_LATEST_QUERY_SERVER_DATE_TIME__";

    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    /**
     * The session id returned by signUp in setUp; storeAccount puts it into the stored account so
     * the app treats the user as logged in on that session.
     */
    private String sessionId;

    @Before
    public void setUp() throws Exception {
        sessionId = AppDriver.signUp(device.server, EMAIL, PASSWORD);
    }

    @Test
    public void choosePlanOpensItsCheckout() throws Exception {
        LoginActivity login = logIn();
        // A user without a stored plan sees Select plan, whereas openManagePlan expects Manage
        // plan for a user with one.
        assertEquals("Select plan", AppDriver.text(login, R.id.btnSelectPlan));
        AppDriver.click(login.findViewById(R.id.btnSelectPlan));
        AppDriver.click(login.findViewById(R.id.second_subscription));

        // The second subscription's checkout shows the 500-item plan at $9.99 a month.
        assertEquals("500 items", AppDriver.text(login, R.id.secondStringPlan));
        assertEquals("$9.99/month", AppDriver.text(login, R.id.txtPriceCheckoutPlan));
        assertEquals("Continue to payment", AppDriver.text(login, R.id.btnExtend));
    }

    @Test
    public void checkoutFromTheCountLimitNeedsTheTermsTicked() throws Exception {
        // A standard account, with maxCount 10 and expiration 0, so an image of twelve discs is
        // over the limit.
        storeAccount(10, 0);
        MainActivity main = AppDriver.startHome();
        // twelve discs: over the standard limit of 10, so the count screen prompts for a plan
        AppDriver.writeDiscs(new File(AppUtils.getCloudRoot(main), "discs.jpg"), 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20);
        AppDriver.openFromExplorer(main, "discs.jpg");
        AppDriver.click(main.findViewById(R.id.btnCount));
        // Counting runs in the background, so the test waits until the prompt's message view is
        // shown.
        AppDriver.waitFor(() -> main.findViewById(R.id.alertDialogMessage).isShown());
        AppDriver.click(main.findViewById(R.id.alertDialogButton2));
        // Robolectric records the started activity without launching it, so the recorded intent is
        // built into a LoginActivity by hand.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // monthEntries being set means the store's prices have arrived, which the subscription
        // buttons depend on.
        AppDriver.waitFor(() -> login.subscriptionState.monthEntries != null);
        assertEquals("Edit", login.topBar.getLabel(0).getText().toString());
        AppDriver.click(login.findViewById(R.id.first_subscription));

        AppDriver.click(login.findViewById(R.id.btnExtend));
        // Without the terms ticked, Continue only shows the warning, so no intent-sender request
        // has been recorded.
        assertEquals(login.getString(R.string.checkbox_agree_warning), AppDriver.dialogMessage());
        assertNull(shadowOf(login).getLastIntentSenderRequest());

        ((CheckBox) login.findViewById(R.id.checkboxTOS)).setChecked(true);
        AppDriver.click(login.findViewById(R.id.btnExtend));
        // Once the box is ticked, the purchase starts as an intent-sender request with code 1001.
        assertEquals(1001, shadowOf(login).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void buyAnsweredUnpaidOrUnsignedChangesNothing() throws Exception {
        LoginActivity login = openStoredAccount(10, 0, true);
        AppDriver.click(login.findViewById(R.id.btnSelectPlan));
        AppDriver.click(login.findViewById(R.id.first_subscription));
        ((CheckBox) login.findViewById(R.id.checkboxTOS)).setChecked(true);
        AppDriver.click(login.findViewById(R.id.btnExtend));
        // answerBuy delivers the store's reply to the activity, and idle lets the app handle it
        // before the plan check.
        device.store.answerBuy(login);
        AppDriver.idle();
        // Nothing was bought: the plan is still 10 items with expiration 0, both in memory and in
        // the stored account.
        assertPlan(10, 0);

        // paid in the store, but its signature can't pass the app's key check
        device.store.reportPurchase("first_type_subscription");
        AppDriver.click(login.findViewById(R.id.btnExtend));
        device.store.answerBuy(login);
        AppDriver.idle();
        assertPlan(10, 0);
        // The screen stays open and usable, so a failed buy does not finish the activity.
        assertNotNull(login.findViewById(R.id.btnExtend));
        assertFalse(login.isFinishing());
    }

    @Test
    public void extendAnsweredUnpaidKeepsThePlan() throws Exception {
        LoginActivity login = openManagePlan(10, true);
        // The expiration is read after the account has loaded, so it can be compared again after
        // the extend.
        long expiration = UserSession.getInstance().subscription.expirationDate;
        AppDriver.click(login.findViewById(R.id.txt_extendPlan));
        assertEquals("Extend plan", AppDriver.text(login, R.id.btnExtend));
        ((CheckBox) login.findViewById(R.id.checkboxTOS)).setChecked(true);
        AppDriver.click(login.findViewById(R.id.btnExtend));
        device.store.answerBuy(login);
        AppDriver.idle();

        assertPlan(10, expiration);
        assertFalse(login.isFinishing());
    }

    @Test
    public void upgradeIsRefusedByTheBackend() throws Exception {
        LoginActivity login = openManagePlan(10, true);
        long expiration = UserSession.getInstance().subscription.expirationDate;
        AppDriver.click(login.findViewById(R.id.txt_upgradePlan));
        // the backend keeps no licence, so the standard user is offered the 100-item plan
        assertEquals("$4.99/month", AppDriver.text(login, R.id.txtPriceUpgradePlan));
        // Tapping the offered price opens the checkout for that plan.
        AppDriver.click(login.findViewById(R.id.txtPriceUpgradePlan));
        assertEquals("100 items", AppDriver.text(login, R.id.secondStringPlan));
        assertEquals("$4.99/month", AppDriver.text(login, R.id.txtPriceCheckoutPlan));

        ((CheckBox) login.findViewById(R.id.checkboxTOS)).setChecked(true);
        AppDriver.click(login.findViewById(R.id.btnExtend));
        // The backend's refusal finishes the account screen; the error dialog is read next.
        AppDriver.waitFor(login::isFinishing);
        assertEquals(login.getString(R.string.subs_error_message), AppDriver.dialogMessage());
        // An empty new-expiration text shows that no new date was set.
        assertEquals("", AppDriver.text(login, R.id.newPlanExpirationDate));
        assertPlan(10, expiration);
    }

    @Test
    public void managePlanShowsThePlanAndWhenItCanBeExtended() throws Exception {
        // Offline, so openStoredAccount awaits no backend check, and the stored plan with 40 days
        // left is what the screen shows.
        LoginActivity login = openManagePlan(40, false);

        assertEquals("Count limit: 500 items per photo", AppDriver.text(login, R.id.managePlanCountLimit));
        assertTrue(AppDriver.text(login, R.id.txt_extendPlan).startsWith(login.getString(R.string.extend_message)));
        // With 40 days left the extend line shows its message but cannot be tapped, while upgrade
        // can.
        assertFalse(login.findViewById(R.id.txt_extendPlan).isClickable());
        assertTrue(login.findViewById(R.id.txt_upgradePlan).isClickable());
    }

    @Test
    public void downgradeShowsTheCurrentPlan() throws Exception {
        LoginActivity login = openManagePlan(10, false);
        // The manage screen's expiration text is kept so the downgrade screen can be checked for
        // the same string.
        String expiration = AppDriver.text(login, R.id.managePlanExpirationDate);
        AppDriver.click(login.findViewById(R.id.txt_downgradePlan));

        assertEquals(EMAIL, AppDriver.text(login, R.id.txtEmailDowngrade));
        assertEquals("Count limit: 500 items per photo", AppDriver.text(login, R.id.txtPlanDowngrade));
        assertEquals(expiration, AppDriver.text(login, R.id.downgradeExpirationDate));
    }

    /** Account from the home screen: the plan screen (logged out), Log in, the account screen. */
    private LoginActivity logIn() throws Exception {
        // No account is stored here, so the user logs in through the screen, using the account
        // created in setUp.
        LoginActivity login = openAccount(AppDriver.startHome());
        AppDriver.click(login.findViewById(R.id.textViewLogin));
        AppDriver.logIn(login, EMAIL, PASSWORD);
        // The select-plan button exists only on the account screen, so its presence marks a
        // finished log-in.
        AppDriver.waitFor(() -> login.findViewById(R.id.btnSelectPlan) != null);
        return login;
    }

    /** Account, then Manage plan, for a user whose 500-item plan, bought earlier, ends in daysLeft days. */
    private LoginActivity openManagePlan(int daysLeft, boolean online) throws Exception {
        // Expiration is in epoch seconds: now divided by 1000 plus daysLeft times 86400, so 10
        // days adds 864000; the long literal makes the product a long.
        LoginActivity login = openStoredAccount(500, System.currentTimeMillis() / 1000 + daysLeft * 86400L, online);
        assertEquals("Manage plan", AppDriver.text(login, R.id.btnSelectPlan));
        AppDriver.click(login.findViewById(R.id.btnSelectPlan));
        return login;
    }

    /** Account for the logged-in user stored on the device; online, the backend's account checks are awaited. */
    private LoginActivity openStoredAccount(int maxCount, long expirationDate, boolean online) throws Exception {
        storeAccount(maxCount, expirationDate);
        if (!online) {
            // Going offline before the app starts keeps its first account check from reaching the
            // backend.
            AppDriver.offline();
        }
        MainActivity main = AppDriver.startHome();
        if (online) {
            // The home screen's own check writes CHECKED; removing it afterwards lets the next
            // wait see only the check made when the account screen opens.
            AppDriver.waitFor(() -> AppDriver.session().contains(CHECKED));
            AppDriver.session().edit().remove(CHECKED).commit();
        }
        LoginActivity login = openAccount(main);
        if (online) {
            AppDriver.waitFor(() -> AppDriver.session().contains(CHECKED));
        }
        return login;
    }

    /** Account from the home screen's account tool; waits for the store's prices. */
    private LoginActivity openAccount(MainActivity main) throws Exception {
        AppDriver.click(main.findViewById(R.id.accountTool));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // openAccount returns only once the store's prices are in, because the plan buttons and
        // price texts need them.
        AppDriver.waitFor(() -> login.subscriptionState.monthEntries != null);
        return login;
    }

    /**
     * The account as the app keeps it after a log in on this device; a plan in it (maxCount above
     * 10) stands for one bought earlier, since the stand-ins never grant one.
     */
    private void storeAccount(int maxCount, long expirationDate) throws Exception {
        // The password is stored as the MD5 hex of the plain one, and the session id is the one
        // from setUp, so the app treats the stored user as logged in.
        AppDriver.storeAccount(new JSONObject().put("email", EMAIL).put("password", AppUtils.md5Hex(PASSWORD))
                .put("sessionId", sessionId).put("isLoggedIn", true).put("maxCount", maxCount)
                .put("expirationDate", expirationDate).put("bufferDays", 2));
    }

    private static void assertPlan(int maxCount, long expirationDate) throws Exception {
        JSONObject stored = AppDriver.storedAccount(EMAIL);
        // Both the in-memory session and the stored account are checked, so a change to only one
        // of them still fails.
        assertEquals(maxCount, UserSession.getInstance().maxCount);
        assertEquals(maxCount, stored.getInt("maxCount"));
        assertEquals(expirationDate, stored.getLong("expirationDate"));
    }
}
