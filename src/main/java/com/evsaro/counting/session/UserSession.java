/*
 * Holds the signed-in user's credentials, profile and subscription in one lazily created shared
 * instance. loadFromJson fills it from a server response, and loadFromPreferences fills it from
 * the saved current-user JSON. Both mark the session as logged in. Both print and swallow any
 * exception, leaving fields already assigned in place. StoredItem reads email from this instance
 * to build preference keys and paths.
 */
package com.evsaro.counting.session;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.Preferences;

import org.json.JSONObject;

public final class UserSession {

    /**
     * Public, so it can be replaced or cleared directly; getInstance creates a fresh one whenever
     * it is null.
     */
    public static UserSession instance = null;

    public String password;

    public String sessionId;

    public boolean loggedIn;

    //Customer info

    public String firstName = "";

    public String lastName = "";

    public String companyName = "";

    /**
     * Starts empty, so keys and paths built from it before loading carry no user prefix.
     */
    public String email = "";

    public String phoneNumber = "";

    public String address = "";

    public Subscription subscription = new Subscription();

    public int maxCount;

    private UserSession() {
    }

    /**
     * Creates the instance on the first call without any locking; later calls return the same
     * object.
     */
    public static UserSession getInstance() {
        if (UserSession.instance == null) {
            UserSession.instance = new UserSession();
        }

        return UserSession.instance;
    }

    /**
     * Missing keys yield org.json defaults: empty strings, and 0 for maxCount, expirationDate and
     * bufferDays.
     */
    public static void loadFromJson(JSONObject responseJson) {
        try {
            UserSession.getInstance().email = responseJson.optString("email");
            UserSession.getInstance().password = responseJson.optString("password");
            UserSession.getInstance().sessionId = responseJson.optString("sessionId");
            // Set only after the credentials; with a null responseJson the first line already
            // throws, so loggedIn keeps its earlier value.
            UserSession.getInstance().loggedIn = true;

            UserSession.getInstance().firstName = responseJson.optString("firstName");
            UserSession.getInstance().lastName = responseJson.optString("lastName");
            UserSession.getInstance().companyName = responseJson.optString("companyName");
            UserSession.getInstance().address = responseJson.optString("address");
            UserSession.getInstance().phoneNumber = responseJson.optString("phoneNumber");
            UserSession.getInstance().maxCount = responseJson.optInt("maxCount");
            // The optLong and optInt results are boxed into the Long and Integer fields, so after
            // this call they are never null.
            UserSession.getInstance().subscription.expirationDate = responseJson.optLong("expirationDate");
            UserSession.getInstance().subscription.bufferDays = responseJson.optInt("bufferDays");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadFromPreferences() {

        try {
            // Values come from the stored JSON for MainActivity.currentUser; a failure on any line
            // skips the rest and keeps the earlier assignments.
            UserSession.getInstance().email = Preferences.getJsonString(MainActivity.currentUser, "email");
            UserSession.getInstance().password = Preferences.getJsonString(MainActivity.currentUser, "password");
            UserSession.getInstance().sessionId = Preferences.getJsonString(MainActivity.currentUser, "sessionId");
            UserSession.getInstance().loggedIn = true;

            UserSession.getInstance().firstName = Preferences.getJsonString(MainActivity.currentUser, "firstName");
            UserSession.getInstance().lastName = Preferences.getJsonString(MainActivity.currentUser, "lastName");
            UserSession.getInstance().companyName = Preferences.getJsonString(MainActivity.currentUser, "companyName");
            UserSession.getInstance().address = Preferences.getJsonString(MainActivity.currentUser, "address");
            UserSession.getInstance().phoneNumber = Preferences.getJsonString(MainActivity.currentUser, "phoneNumber");
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric value,
            // which also skips expirationDate and bufferDays.
            UserSession.getInstance().maxCount = Integer.valueOf(Preferences.getJsonString(MainActivity.currentUser, "maxCount"));
            UserSession.getInstance().subscription.expirationDate = Long.valueOf(Preferences.getJsonString(MainActivity.currentUser, "expirationDate"));

            // bufferDays is parsed only when present and non-empty; otherwise the previous value,
            // possibly null, is kept.
            if(Preferences.getJsonString(MainActivity.currentUser, "bufferDays") != null && !Preferences.getJsonString(MainActivity.currentUser, "bufferDays").isEmpty()){
                UserSession.getInstance().subscription.bufferDays = Integer.valueOf(Preferences.getJsonString(MainActivity.currentUser, "bufferDays"));
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }

    }

}
