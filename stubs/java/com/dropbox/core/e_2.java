// Stand-in for the Dropbox SDK's DbxApiException: a route answered with an error.
package com.dropbox.core;

public class e_2 extends f {

    public e_2(String requestId, String userMessage, String message) {
        super(message);
    }
}
