// Stand-in for the Dropbox SDK's files routes (DbxUserFilesRequests), sent through the raw client.
package com.dropbox.core.v2.files;

import com.dropbox.core.v2.DbxRawClientV2;

public final class DbxUserFilesRequests {
    private final DbxRawClientV2 client;

    public DbxUserFilesRequests(DbxRawClientV2 client) {
        this.client = client;
    }

    /** An upload of the file at this Dropbox path, in mode ADD unless another is set. */
    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(client, path);
    }
}
