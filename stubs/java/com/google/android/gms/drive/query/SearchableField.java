// Stand-in for Google Play services' SearchableField: the title, MIME type and parents a query can filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.MetadataField;

public final class SearchableField {

    public static final MetadataField<String> TITLE = new MetadataField<>("title");
    public static final MetadataField<String> MIME_TYPE = new MetadataField<>("mimeType");
    public static final MetadataField<DriveId> PARENTS = new MetadataField<>("parents");
}
