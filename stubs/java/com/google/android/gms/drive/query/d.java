// Stand-in for Google Play services' SearchableField: the title, MIME type and parents a query can filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.b.gh;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataField;

public final class d {

    public static final MetadataField<String> a = gh.y;
    public static final MetadataField<String> b = gh.x;
    public static final MetadataField<DriveId> d = new MetadataField<>("parents");
}
