/*
 * Robolectric tests of the checks MainActivity makes when started from the launcher through
 * AppDriver. The Device rule gives each test a new backend server and cleared session state. The
 * tests cover the licence refusal that cuts the item limit to 10, the lock shown when the stored
 * server time is ahead of the device clock, and the plan-expiry warning. The last test follows the
 * warning's positive button into a LoginActivity rebuilt after the process statics are cleared.
 */
package com.evsaro.counting.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What MainActivity checks at start: the licence (always refused here), the clock lock, the expiry warning. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    /**
     * Each test gets a new temporary folder, a backend server serving from it, and statics reset
     * as in a new process.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device();

    @Test
    public void refusedLicenceAtStartKeepsTheLimitAtTen() throws Exception {
        // A logged-in account stored on the device that once had a 500-item plan.
        AppDriver.storeAccount(new JSONObject().put("email", "ann@example.com").put("password", AppUtils.md5Hex("secret1"))
                .put("sessionId", "old").put("maxCount", 500).put("expirationDate", 0).put("bufferDays", 0)
                .put("isLoggedIn", true));
        // The stored account claims a maxCount of 500; the start's licence check must override it.
        final MainActivity main = AppDriver.startHome();
        // The check runs in the background and posts to the main looper; a non-zero saved server
        // time marks it done.
        AppDriver.waitFor(() -> Preferences.getLong(main, "__PREFS_LAST_SAVED_SERVER_TIME__") != 0);

        // Both the in-memory session and the stored account JSON hold 10; the JSON holds it as the
        // string "10".
        assertEquals(10, UserSession.getInstance().maxCount);
        assertEquals("10", Preferences.getJsonString(MainActivity.currentUser, "maxCount"));
        // The server's clock agrees with the device's: no lock warning.
        long serverTime = AppUtils.ticksToDate(Preferences.getLong(main, "__PREFS_LAST_SAVED_SERVER_TIME__")).getTime();
        assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 60000);
        // Also passes when no dialog is showing, since dialogMessage then returns null.
        assertNotEquals(main.getString(R.string.lock_error), AppDriver.dialogMessage());
    }

    @Test
    public void offlineStartWithTheClockSetBackIsLocked() {
        // The last server time seen is three days ahead of this device's clock.
        AppDriver.session().edit().putLong("__PREFS_LAST_SAVED_SERVER_TIME__", AppUtils.dateToTicks(AppUtils.addDays(new Date(), 3))).commit();
        AppDriver.offline();
        MainActivity main = AppDriver.start().get();

        assertEquals(main.getString(R.string.lock_status), AppDriver.dialogMessage());
        // With a server time one day ahead, checkAccountLock returns false, unlike the three-day
        // case the start locked on.
        assertFalse(main.checkAccountLock(AppUtils.dateToTicks(AppUtils.addDays(new Date(), 1))));
    }

    @Test
    public void expiryWarningCountsTheDaysLeft() {
        MainActivity main = AppDriver.startHome();
        String pattern = AppUtils.getDateFormatPattern(main);
        // Three days left gives the message "plan_expires 3 days", built from the two strings.
        main.showPlanExpiryWarning(pattern, AppUtils.addDays(AppUtils.getTodayDate(main), 3));
        assertEquals(main.getString(R.string.plan_expires) + " 3 " + main.getString(R.string.days), AppDriver.dialogMessage());

        // Clears the first dialog so the next check sees only what the second call shows; with 9
        // days left, nothing is shown.
        ShadowAlertDialog.reset();
        main.showPlanExpiryWarning(pattern, AppUtils.addDays(AppUtils.getTodayDate(main), 9));
        assertNull(AppDriver.dialogMessage());
    }

    @Test
    public void expiryWarningsExtendOpensTheCheckoutRestoredAfterTheProcessEnded() throws Exception {
        MainActivity main = AppDriver.startHome();
        main.showPlanExpiryWarning(AppUtils.getDateFormatPattern(main), AppUtils.addDays(AppUtils.getTodayDate(main), 3));
        // The warning's positive button starts the extend intent, which is captured rather than
        // run.
        AppDriver.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent extend = shadowOf(main).getNextStartedActivity();
        // The system ends the app's process in the background, then restores the checkout alone.
        UserSession.instance = null;
        MainActivity.currentUser = null;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, extend).setup().get();
        AppDriver.idle();

        assertEquals("Extend plan", AppDriver.text(login, R.id.btnExtend));
        assertEquals("", AppDriver.text(login, R.id.newPlanExpirationDate));
    }
}
