// Stand-in for Google Play services' DriveFile: a file in the drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DriveFile implements DriveResource {

    public static final int MODE_READ_ONLY = 0x10000000;
    public static final int MODE_WRITE_ONLY = 0x20000000;

    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    @Override
    public DriveId getDriveId() {
        return id;
    }

    /**
     * Opens the contents: read only reads the file, write only writes it on commit. The app passes
     * no download progress listener.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode) {
        byte[] read = new byte[0];
        File file = id.file(client);
        if (!file.isFile()) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(false), null));
        }
        // Only read-only mode loads the bytes; there is no read-write mode here, which the library
        // has.
        if (mode == MODE_READ_ONLY) {
            try {
                read = new byte[(int) file.length()];
                InputStream in = new FileInputStream(file);
                try {
                    int done = 0;
                    while (done < read.length) {
                        int count = in.read(read, done, read.length - done);
                        if (count < 0) {
                            break;
                        }
                        done += count;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(false), null));
            }
        }
        return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(true), new DriveContents(id, read)));
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        boolean exists = id.file(client).isFile();
        return new PendingResult<>(new MetadataResult(new Status(exists), exists ? new Metadata(client, id) : null));
    }
}
