// Stand-in for Google Play services' DriveContents: a file's bytes, read when opened and written on commit or create.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {

    private final DriveId id;
    private final byte[] read;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /** Contents of the file id (null for new contents), holding the bytes read from it. */
    DriveContents(DriveId id, byte[] read) {
        this.id = id;
        this.read = read;
    }

    public InputStream getInputStream() {
        // Works in any mode here, giving the bytes read at open, which are empty for write-only
        // contents; the library allows the input stream only for contents opened read-only.
        return new ByteArrayInputStream(read);
    }

    public OutputStream getOutputStream() {
        return written;
    }

    byte[] bytes() {
        return written.toByteArray();
    }

    /** Commits what was written to the file the contents were opened from. */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        return new PendingResult<>(new Status(id != null && write(bytes(), id, client)));
    }

    static boolean write(byte[] data, DriveId id, GoogleApiClient client) {
        try {
            OutputStream out = new FileOutputStream(id.file(client));
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
