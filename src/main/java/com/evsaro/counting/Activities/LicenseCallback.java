/*
 * Applies a license response to the logged-in user. It first checks the account lock against the
 * server time and stamps the time of this query. It then stores names, the item limit, buffer days
 * and the expiration date both in the per-user JSON preferences and in the UserSession singleton.
 * Error code 2 sets the limit to 10, and other error codes change nothing beyond the lock check
 * and the timestamp. The callback does nothing when the response is null or no user is logged in.
 */
package com.evsaro.counting.Activities;

import android.annotation.TargetApi;

import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.LicenseDetails;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;

import java.util.Date;

final class LicenseCallback implements ResultCallback {
    final MainActivity activity;

    LicenseCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    @TargetApi(17)
    public final void onResult(BaseResponse baseResponse, Throwable th) {
        if (baseResponse != null && UserSession.getInstance().loggedIn) {
            // Unchecked cast: a response of any other type throws ClassCastException here.
            LicenseDetails licenseDetails = (LicenseDetails) baseResponse;
            this.activity.checkAccountLock(licenseDetails.ServerDateTime);
            String str = "__PREFS_LATEST_QUERY_SERVER_DATE_TIME__";
            // The stamp is the local time from AppUtils.nowTicks, not the ServerDateTime of the
            // response.
            Preferences.putLong(this.activity, str, Long.valueOf(AppUtils.nowTicks()));
            if (licenseDetails.HasError) {
                switch (licenseDetails.ErrorCode) {
                    // Error code 2 keeps the returned names but fixes the limit at 10 items, in
                    // both the preferences and the session.
                    case 2:
                        try {
                            Preferences.putJson(MainActivity.currentUser, "maxCount", Integer.valueOf(10));
                            Preferences.putJson(MainActivity.currentUser, "firstName", licenseDetails.FirstName);
                            Preferences.putJson(MainActivity.currentUser, "lastName", licenseDetails.LastName);
                            UserSession.getInstance().maxCount = 10;
                            UserSession.getInstance().firstName = licenseDetails.FirstName;
                            UserSession.getInstance().lastName = licenseDetails.LastName;
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    default:
                        break;
                }
            } else {
                Date date = null;
                try {
                    Preferences.putJson(MainActivity.currentUser, "firstName", licenseDetails.FirstName);
                    Preferences.putJson(MainActivity.currentUser, "lastName", licenseDetails.LastName);
                    Preferences.putJson(MainActivity.currentUser, "bufferDays", Integer.valueOf(licenseDetails.BufferDays));
                    // Expiration is StartDate, converted from ticks, plus NumberOfDays; for
                    // example, a start of 1 March with 30 days gives 31 March.
                    date = AppUtils.addDays(AppUtils.ticksToDate(licenseDetails.StartDate), (int) licenseDetails.NumberOfDays);
                    String dateFormatPattern = AppUtils.getDateFormatPattern(this.activity);
                    // Stored as Unix seconds, which is the same form that is put into the session
                    // subscription below.
                    Preferences.putJson(MainActivity.currentUser, "expirationDate", AppUtils.dateToUnixSeconds(date));
                    this.activity.showPlanExpiryWarning(dateFormatPattern, date);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                UserSession.getInstance().firstName = licenseDetails.FirstName;
                UserSession.getInstance().lastName = licenseDetails.LastName;
                // A NumberOfDays of zero or less counts as expired; for example, -3 days with 5
                // buffer days keeps MaxItemsPerCount, while -6 days drops the limit to 10.
                if (licenseDetails.NumberOfDays <= 0L) {
                    // Expired licenses keep their limit only while inside the buffer period
                    if (Math.abs(licenseDetails.NumberOfDays) <= licenseDetails.BufferDays) {
                        UserSession.getInstance().maxCount = licenseDetails.MaxItemsPerCount;
                        Preferences.putJson(MainActivity.currentUser, "maxCount", Integer.valueOf(licenseDetails.MaxItemsPerCount));
                        this.activity.maxCountLimit = licenseDetails.MaxItemsPerCount;
                    } else {
                        UserSession.getInstance().maxCount = 10;
                        this.activity.maxCountLimit = 10;
                        Preferences.putJson(MainActivity.currentUser, "maxCount", Integer.valueOf(10));
                    }
                } else {
                    UserSession.getInstance().maxCount = licenseDetails.MaxItemsPerCount;
                    Preferences.putJson(MainActivity.currentUser, "maxCount", Integer.valueOf(licenseDetails.MaxItemsPerCount));
                }
                UserSession.getInstance().subscription.expirationDate = AppUtils.dateToUnixSeconds(date);
                UserSession.getInstance().subscription.bufferDays = licenseDetails.BufferDays;
                this.activity.maxCountLimit = licenseDetails.MaxItemsPerCount;
                // Refreshes the home screen so the new names and limit are shown.
                this.activity.refreshHomeFragment();
            }
        }
    }
}
