// Stand-in for Google Play services' Status: whether a call succeeded.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    /** Whether the call succeeded. */
    public boolean isSuccess() {
        return success;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{success=" + success + "}";
    }
}
