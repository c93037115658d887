// Stand-in for Google Play services' DriveApi: files, folders and queries in the drive folder files/cloud/drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

import java.util.ArrayList;
import java.util.List;

public final class b {

    /** The builder of the file picker. */
    public OpenFileActivityBuilder a() {
        return new OpenFileActivityBuilder();
    }

    /** New contents, to be written and then given to a new file. */
    public PendingResult<a_2> a(GoogleApiClient client) {
        return new PendingResult<>(new a_2(new Status(true), new c(null, new byte[0])));
    }

    /** The root folder. */
    public e b(GoogleApiClient client) {
        DriveId.ROOT.file(client).mkdirs();
        return new e(DriveId.ROOT);
    }

    /** Finds every file and folder that matches the query. */
    public PendingResult<b_2> a(GoogleApiClient client, com.google.android.gms.drive.query.c query) {
        List<i> found = new ArrayList<>();
        List<DriveId> folders = new ArrayList<>();
        folders.add(DriveId.ROOT);
        while (!folders.isEmpty()) {
            for (DriveId child : folders.remove(0).children(client)) {
                i metadata = new i(client, child);
                if (query.matches(metadata)) {
                    found.add(metadata);
                }
                if (child.e == 1) {
                    folders.add(child);
                }
            }
        }
        return new PendingResult<>(new b_2(new Status(true), new j(found)));
    }

    /** The file with this id. */
    public d a(GoogleApiClient client, DriveId id) {
        return new com.google.android.gms.b.cp(id);
    }

    /** Contents to read or write. */
    public static final class a_2 implements f {
        private final Status status;
        private final c contents;

        a_2(Status status, c contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status b() {
            return status;
        }

        public c c() {
            return contents;
        }
    }

    /** Metadata found by a listing or a query. */
    public static final class b_2 implements f {
        private final Status status;
        private final j buffer;

        b_2(Status status, j buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public Status b() {
            return status;
        }

        public j c() {
            return buffer;
        }
    }
}
