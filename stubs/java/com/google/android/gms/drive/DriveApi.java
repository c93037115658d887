// Stand-in for Google Play services' DriveApi: files, folders and queries in the drive folder files/cloud/drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.util.ArrayList;
import java.util.List;

public final class DriveApi {

    /** The builder of the file picker. */
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /** New contents, to be written and then given to a new file. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new Status(true), new DriveContents(null, new byte[0])));
    }

    /** The root folder. */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        DriveId.ROOT.file(client).mkdirs();
        return new DriveFolder(DriveId.ROOT);
    }

    /** Finds every file and folder that matches the query. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        // The whole folder tree on disk is walked, breadth first, and every match comes back in
        // one buffer, where the library asks the Drive service.
        List<Metadata> found = new ArrayList<>();
        List<DriveId> folders = new ArrayList<>();
        folders.add(DriveId.ROOT);
        while (!folders.isEmpty()) {
            for (DriveId child : folders.remove(0).children(client)) {
                Metadata metadata = new Metadata(client, child);
                if (query.matches(metadata)) {
                    found.add(metadata);
                }
                if (child.getResourceType() == DriveId.RESOURCE_TYPE_FOLDER) {
                    folders.add(child);
                }
            }
        }
        return new PendingResult<>(new MetadataBufferResult(new Status(true), new MetadataBuffer(found)));
    }

    /** The file with this id. */
    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    /** Contents to read or write. */
    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    /** Metadata found by a listing or a query. */
    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }
}
