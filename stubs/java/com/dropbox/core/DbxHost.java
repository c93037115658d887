// Stand-in for the Dropbox SDK's host names; the stand-in's account is reached without a network.
package com.dropbox.core;

public final class DbxHost {

    /** The host of the RPC routes. */
    public String getApi() {
        // A fixed bare word, whereas the SDK's hosts are full domain names.
        return "api";
    }
}
