// Stand-in for the Dropbox SDK's DbxWrappedException: a route's error value, request id and user message.
package com.dropbox.core;

public final class DbxWrappedException extends Exception {

    private final Object errorValue;
    private final String requestId;
    private final String userMessage;

    public DbxWrappedException(Object errorValue, String requestId, String userMessage) {
        super(String.valueOf(errorValue));
        this.errorValue = errorValue;
        this.requestId = requestId;
        this.userMessage = userMessage;
    }

    public Object getErrorValue() {
        return errorValue;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
