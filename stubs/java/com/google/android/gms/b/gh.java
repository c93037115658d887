// Stand-in for Google Play services' metadata fields: x the MIME type, y the title.
package com.google.android.gms.b;

import com.google.android.gms.drive.MetadataField;

public final class gh {

    public static final MetadataField<String> x = new MetadataField<>("mimeType");
    public static final MetadataField<String> y = new MetadataField<>("title");
}
