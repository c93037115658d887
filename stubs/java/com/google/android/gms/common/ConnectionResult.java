// Stand-in for Google Play services' ConnectionResult: the outcome of connecting, 0 for success.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    /** The error code; 0 when connected. */
    public final int c;

    public ConnectionResult(int errorCode) {
        this.c = errorCode;
    }

    /** Whether it connected. */
    public boolean b() {
        return c == 0;
    }

    /** Whether the user can resolve the failure; the stand-in has no sign-in screen for it. */
    public boolean a() {
        return false;
    }

    /** Starts the resolution, which the stand-in does not have. */
    public void a(Activity activity) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for error " + c);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + c + "}";
    }
}
