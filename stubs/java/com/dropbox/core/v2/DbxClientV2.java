// Stand-in for the Dropbox SDK's DbxClientV2: one access token's client for the stand-in's folder account.
package com.dropbox.core.v2;

import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public final class DbxClientV2 {

    /** The raw client the routes go through. */
    private final DbxRawClientV2 client;
    private final DbxUserAuthRequests auth;
    private final DbxUserFilesRequests files;

    /** The stand-in needs no request config. */
    public DbxClientV2(String accessToken) {
        this.client = new DbxRawClientV2(accessToken);
        this.auth = new DbxUserAuthRequests(client);
        this.files = new DbxUserFilesRequests(client);
    }

    /** The auth routes. */
    public DbxUserAuthRequests auth() {
        return auth;
    }

    /** The files routes. */
    public DbxUserFilesRequests files() {
        return files;
    }
}
