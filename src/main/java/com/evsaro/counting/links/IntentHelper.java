package com.evsaro.counting.links;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helpers for checking intents before starting them.
 */
public final class IntentHelper {

    /**
     * Checks whether we can start the intent that relates to this activity.
     *
     * @param activity the activity trying to check whether there is an activity
     *                 to receive the operation
     * @param intent   the intent to check
     *
     * @return true if it is possible to start this intent
     */
    public static boolean canResolveIntent(Activity activity, Intent intent) {
        PackageManager packageManager = activity.getPackageManager();
        // Flags 0 apply no extra match filter. Any activity that accepts the intent counts.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() != 0; // the number of activities that receive this intent
    }

}
