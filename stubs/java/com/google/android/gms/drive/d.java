// Stand-in for Google Play services' DriveFile: a file in the drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class d {

    private static final int MODE_READ_ONLY = 0x10000000;

    private final DriveId id;

    protected d(DriveId id) {
        this.id = id;
    }

    public DriveId a() {
        return id;
    }

    /** Opens the contents: read only (0x10000000) reads the file, write only (0x20000000) writes it on commit. */
    public PendingResult<b.a_2> a(GoogleApiClient client, int mode) {
        byte[] read = new byte[0];
        File file = id.file(client);
        if (!file.isFile()) {
            return new PendingResult<>(new b.a_2(new Status(false), null));
        }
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
                return new PendingResult<>(new b.a_2(new Status(false), null));
            }
        }
        return new PendingResult<>(new b.a_2(new Status(true), new c(id, read)));
    }

    /** Reads the metadata. */
    public PendingResult<g.a_2> b(GoogleApiClient client) {
        boolean exists = id.file(client).isFile();
        return new PendingResult<>(new g.a_2(new Status(exists), exists ? new i(client, id) : null));
    }
}
