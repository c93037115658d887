/*
 * Static factory: every call builds a new DbxClientV2 for the given token, and nothing is cached
 * or shared between calls.
 */
package com.evsaro.counting.Dropbox;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Builds the Dropbox client that acts for one access token.
 */
public final class DropboxClient {

    public static DbxClientV2 getClient(String accessToken) {
        return new DbxClientV2(accessToken);
    }
}
