/*
 * Mutable code and message pair; isSuccess holds only for response 0, and toString shows the
 * message alone, without the code.
 */
package com.evsaro.counting.error;

/**
 * Outcome of a billing operation: a Play response code (0 = OK) or one of the helper's own
 * negative codes, with a message.
 */
public final class BillingResult {

    public int response;

    public String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    /**
     * Any non-zero code, whether from the store or the helper, counts as a failure.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
