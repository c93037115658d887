// Stand-in for the Dropbox SDK's DbxApiException: a route answered with an error.
package com.dropbox.core;

public class DbxApiException extends DbxException {

    public DbxApiException(String requestId, String userMessage, String message) {
        // Request id and user message are dropped here; the SDK's exception keeps both for its
        // getters.
        super(message);
    }
}
