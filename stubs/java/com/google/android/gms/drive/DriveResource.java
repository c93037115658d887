// Stand-in for Google Play services' DriveResource (a file or folder) and its MetadataResult.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Unlike Play services, where MetadataResult is an interface, this stub makes it a final class.
 */
public interface DriveResource {

    DriveId getDriveId();

    /** Reads the metadata. */
    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    final class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
