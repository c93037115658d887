// Stand-in for Google Play services' MetadataChangeSet and its Builder: a new title and MIME type.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    final String title;
    final String mimeType;

    MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public static final class Builder {
        private String title;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** Marks the file viewed; the drive folder keeps no such mark. */
        public Builder setViewed() {
            // The change is ignored and the builder is returned unchanged, unlike Play services,
            // whose builder records the viewed mark in the change set.
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }
}
