// Stand-in for the Dropbox SDK's DbxWrappedException: a route's error value, request id and user message.
package com.dropbox.core;

public final class l extends Exception {

    public final Object a;
    public final String b;
    public final String c;

    public l(Object errorValue, String requestId, String userMessage) {
        super(String.valueOf(errorValue));
        this.a = errorValue;
        this.b = requestId;
        this.c = userMessage;
    }
}
