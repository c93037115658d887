/*
 * Static helpers over a single private SharedPreferences file named SESSION, which is opened once
 * and cached on the MainApp instance, plus a small JSON account store. All typed put and get calls
 * go through getPrefs. saveAccount keeps every account in one JSON string keyed by email, and
 * checkAccount reads that string back to match a login, setting MainActivity.currentUser on
 * success. The JSON helpers wrap org.json calls and print exceptions instead of throwing them.
 */
package com.evsaro.counting.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.MainApp;

import java.util.Iterator;

import org.json.JSONObject;

public final class Preferences {
    private static SharedPreferences getPrefs(final Activity activity) {
        final MainApp app = (MainApp) activity.getApplication();
        // Opened lazily on first use and reused for all later calls through the same application
        // object.
        if(app.sessionPrefs == null){
            app.sessionPrefs = app.getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        }
        return app.sessionPrefs;
    }

    public static void putBoolean(final Activity activity, final String key, final boolean value) {
        // apply writes to disk in the background, while the new value is visible to the next get
        // at once.
        getPrefs(activity).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(final Activity activity, final String key, final boolean defaultValue) {
        return getPrefs(activity).getBoolean(key, defaultValue);
    }

    public static void putLong(final Activity activity, final String key, final Long value) {
        // The Long is unboxed, so passing null throws NullPointerException.
        getPrefs(activity).edit().putLong(key, value).apply();
    }

    public static Long getLong(final Activity activity, final String key) {
        // A missing key reads as 0.
        return getPrefs(activity).getLong(key, 0L);
    }

    public static void putString(final Activity activity, final String key, final String value) {
        getPrefs(activity).edit().putString(key, value).apply();
    }

    public static String getString(final Activity activity, final String key, final String defaultValue) {
        return getPrefs(activity).getString(key, defaultValue);
    }

    public static void putInt(final Activity activity, final String key, final int value) {
        getPrefs(activity).edit().putInt(key, value).apply();
    }

    public static int getInt(final Activity activity, final String key, final int defaultValue) {
        return getPrefs(activity).getInt(key, defaultValue);
    }
    public static void remove(Activity activity, String key){
        // Uses commit, which writes synchronously, unlike the apply used by the put methods.
        getPrefs(activity).edit().remove(key).commit();
    }
    public static void saveAccount(Activity activity, JSONObject userDetails){
        try {
            // All accounts are stored under this single key as one JSON object that maps each
            // email to its details object.
            String accountsJson = getString(activity, "__PrefUtils.PREFS_ACCOUNTS__", "");
            JSONObject existingObject;
            if(accountsJson != null && !accountsJson.isEmpty()){
                existingObject = new JSONObject(accountsJson);
            }else{
                existingObject = new JSONObject();
            }
            Object email = userDetails.get("email");
            // Saving an email that is already stored replaces its details, so saving the same
            // email twice leaves one entry.
            existingObject.put(email.toString(), userDetails);
            putString(activity, "__PrefUtils.PREFS_ACCOUNTS__", existingObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void putJson(final JSONObject json, final String key, final Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static long getLong(final JSONObject json, final String key) {
        long value = 0;
        try {
            // optLong gives 0 for values that are not numbers, so missing keys and unreadable
            // values both return 0.
            value = json.has(key) ? json.optLong(key) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    public static String getJsonString(final JSONObject json, final String key) {
        String value = null;
        try {
            // A missing key gives an empty string, not null.
            value = json.has(key) ? json.optString(key) : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    /**
     * Returns 0 when the email and password match a stored account, 2 when the email exists with a
     * different password, and 1 when no account matches, the store is empty, or reading fails.
     */
    public static int checkAccount(Activity activity, String email, String psw){
        try{
            final String accountsJson = getString(activity, "__PrefUtils.PREFS_ACCOUNTS__", "");
            if(accountsJson == null || accountsJson.isEmpty()){
                return 1;
            }
            final JSONObject jsonObject = new JSONObject(accountsJson);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                Object value = jsonObject.get(key);
                // Entries that are not JSON objects are skipped.
                if(value instanceof JSONObject){
                    JSONObject jo = (JSONObject)value;
                    if(key.equals(email)){
                        // getString throws when the entry has no password field; the catch below
                        // then returns 1.
                        if(psw.equals(jo.getString("password"))) {
                            Log.d("json", key);
                            // Keeps the matched account's details for the rest of the app to read.
                            MainActivity.currentUser = jo;
                            return 0;
                        }else return 2; // Wrong Password!
                    }
                }
            }
            return 1;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 1;
    }
}
