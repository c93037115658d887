// Stand-in for Google Play services' DriveFolder: a folder in the drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DriveFolder implements DriveResource {

    private final DriveId id;

    DriveFolder(DriveId id) {
        this.id = id;
    }

    @Override
    public DriveId getDriveId() {
        return id;
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        boolean exists = id.file(client).isDirectory();
        return new PendingResult<>(new MetadataResult(new Status(exists), exists ? new Metadata(client, id) : null));
    }

    /** Lists the children. */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        List<Metadata> children = new ArrayList<>();
        for (DriveId child : id.children(client)) {
            children.add(new Metadata(client, child));
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(true), new MetadataBuffer(children)));
    }

    /** Creates a folder with the change set's title. */
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveId child = id.child(changeSet.title, true);
        File folder = child.file(client);
        // An existing folder of that title counts as made and is reused; the library would create
        // a second folder with the same title.
        boolean made = folder.mkdirs() || folder.isDirectory();
        return new PendingResult<>(new DriveFolderResult(new Status(made), made ? new DriveFolder(child) : null));
    }

    /** Creates a file with the change set's title and the contents written, replacing one of that title. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents) {
        // The library's Drive keeps a title apart from the id, so it would add a second file with
        // the same title instead of replacing one.
        DriveId child = id.child(changeSet.title, false);
        id.file(client).mkdirs();
        boolean made = DriveContents.write(contents.bytes(), child, client);
        return new PendingResult<>(new DriveFileResult(new Status(made), made ? new DriveFile(child) : null));
    }

    /** The result of creating a file. */
    public static final class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    /** The result of creating a folder. */
    public static final class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
