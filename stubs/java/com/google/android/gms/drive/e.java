// Stand-in for Google Play services' DriveFolder: a folder in the drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class e {

    private final DriveId id;

    e(DriveId id) {
        this.id = id;
    }

    public DriveId a() {
        return id;
    }

    /** Reads the metadata. */
    public PendingResult<g.a_2> b(GoogleApiClient client) {
        boolean exists = id.file(client).isDirectory();
        return new PendingResult<>(new g.a_2(new Status(exists), exists ? new i(client, id) : null));
    }

    /** Lists the children. */
    public PendingResult<com.google.android.gms.drive.b.b_2> a(GoogleApiClient client) {
        List<i> children = new ArrayList<>();
        for (DriveId child : id.children(client)) {
            children.add(new i(client, child));
        }
        return new PendingResult<>(new com.google.android.gms.drive.b.b_2(new Status(true), new j(children)));
    }

    /** Creates a folder with the change set's title. */
    public PendingResult<b> a(GoogleApiClient client, k changeSet) {
        DriveId child = id.child(changeSet.title, true);
        File folder = child.file(client);
        boolean made = folder.mkdirs() || folder.isDirectory();
        return new PendingResult<>(new b(new Status(made), made ? new e(child) : null));
    }

    /** Creates a file with the change set's title and the contents written, replacing one of that title. */
    public PendingResult<a_2> a(GoogleApiClient client, k changeSet, c contents) {
        DriveId child = id.child(changeSet.title, false);
        id.file(client).mkdirs();
        boolean made = c.write(contents.bytes(), child, client);
        return new PendingResult<>(new a_2(new Status(made), made ? new com.google.android.gms.b.cp(child) : null));
    }

    /** The result of creating a file. */
    public static final class a_2 implements f {
        private final Status status;
        private final d file;

        a_2(Status status, d file) {
            this.status = status;
            this.file = file;
        }

        public Status b() {
            return status;
        }

        public d a() {
            return file;
        }
    }

    /** The result of creating a folder. */
    public static final class b implements f {
        private final Status status;
        private final e folder;

        b(Status status, e folder) {
            this.status = status;
            this.folder = folder;
        }

        public Status b() {
            return status;
        }

        public e a() {
            return folder;
        }
    }
}
