// Stand-in for Google Play services' ConnectionResult: the outcome of connecting, 0 for success.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    /** The error code; 0 when connected. */
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Whether it connected. */
    public boolean isSuccess() {
        return errorCode == 0;
    }

    /** Whether the user can resolve the failure; the stand-in has no sign-in screen for it. */
    public boolean hasResolution() {
        return false;
    }

    /** Starts the resolution, which the stand-in does not have (the app passes no request code). */
    public void startResolutionForResult(Activity activity) throws IntentSender.SendIntentException {
        // Always throws in this stub, where the library starts the resolution's intent for a
        // result.
        throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
