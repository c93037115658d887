// Stand-in for Google Play services' Query and its Builder.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;

public final class c {

    private final com.google.android.gms.drive.query.a_2 filter;

    c(com.google.android.gms.drive.query.a_2 filter) {
        this.filter = filter;
    }

    public boolean matches(i metadata) {
        return filter == null || filter.matches(metadata);
    }

    public static final class a_2 {
        private com.google.android.gms.drive.query.a_2 filter;

        public a_2 a(com.google.android.gms.drive.query.a_2 filter) {
            this.filter = filter;
            return this;
        }

        public c a() {
            return new c(filter);
        }
    }
}
