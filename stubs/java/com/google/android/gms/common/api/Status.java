// Stand-in for Google Play services' Status: whether a call succeeded.
package com.google.android.gms.common.api;

public final class Status implements f {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    /** Whether the call succeeded. */
    public boolean a() {
        return success;
    }

    @Override
    public String toString() {
        return "Status{success=" + success + "}";
    }
}
