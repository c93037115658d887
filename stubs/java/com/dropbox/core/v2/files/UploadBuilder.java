// Stand-in for the Dropbox SDK's UploadBuilder: an upload's mode, then its content.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxRawClientV2;

import java.io.IOException;
import java.io.InputStream;

public final class UploadBuilder {

    private final DbxRawClientV2 client;
    private final String path;
    private WriteMode mode = WriteMode.ADD;

    UploadBuilder(DbxRawClientV2 client, String path) {
        this.client = client;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /** Uploads the stream's content as the file. */
    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        client.upload(path, in, mode == WriteMode.OVERWRITE);
        // The metadata is built from the path alone, whereas the SDK's is parsed from the server's
        // answer.
        return new FileMetadata(path.substring(path.lastIndexOf('/') + 1), path);
    }
}
