// Stand-in for the Dropbox SDK's DbxException, the base of its checked errors.
package com.dropbox.core;

public class f extends Exception {

    public f(String message) {
        super(message);
    }

    public f(String message, Throwable cause) {
        super(message, cause);
    }
}
