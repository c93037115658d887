// Stand-in for Google Play services' DriveResource and its MetadataResult.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

public interface g {

    final class a_2 implements f {
        private final Status status;
        private final i metadata;

        a_2(Status status, i metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status b() {
            return status;
        }

        public i a() {
            return metadata;
        }
    }
}
