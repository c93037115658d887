// Stand-in for Google Play services' DriveFile implementation, for a DriveId.
package com.google.android.gms.b;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.d;

public final class cp extends d {

    public cp(DriveId id) {
        super(id);
    }
}
