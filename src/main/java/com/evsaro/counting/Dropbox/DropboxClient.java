package com.evsaro.counting.Dropbox;

/**
 * Builds the Dropbox client that acts for one access token.
 */
public final class DropboxClient {

    public static com.dropbox.core.e.a_2 getClient(String accessToken) {
        return new com.dropbox.core.e.a_2(accessToken);
    }
}
