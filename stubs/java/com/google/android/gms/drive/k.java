// Stand-in for Google Play services' MetadataChangeSet and its Builder: a new title and MIME type.
package com.google.android.gms.drive;

public final class k {

    final String title;
    final String mimeType;

    k(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public static final class a_2 {
        private String title;
        private String mimeType;

        public a_2 b(String title) {
            this.title = title;
            return this;
        }

        public a_2 a(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** Marks the file viewed; the drive folder keeps no such mark. */
        public a_2 a() {
            return this;
        }

        public k b() {
            return new k(title, mimeType);
        }
    }
}
