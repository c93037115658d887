// Stand-in for Google Play services' metadata field keys (title, MIME type, parents).
package com.google.android.gms.drive;

public final class MetadataField<T> {

    final String name;

    public MetadataField(String name) {
        this.name = name;
    }
}
