// Stand-in for Google Play services' GoogleApiAvailability: its error dialog names the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class c {

    private static final c INSTANCE = new c();

    public static c a() {
        return INSTANCE;
    }

    public Dialog a(Activity activity, int errorCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
