// Stand-in for Google Play services' metadata field keys (title, MIME type, parents).
package com.google.android.gms.drive.metadata;

public final class MetadataField<T> {

    private final String name;

    public MetadataField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
