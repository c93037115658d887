// Stand-in for Google Play services' Query and its Builder.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Query {

    private final Filter filter;

    Query(Filter filter) {
        this.filter = filter;
    }

    public boolean matches(Metadata metadata) {
        return filter == null || filter.matches(metadata);
    }

    public static final class Builder {
        private Filter filter;

        public Builder addFilter(Filter filter) {
            // This replaces any earlier filter, unlike Play services' builder, which keeps every
            // added filter and joins them with and.
            this.filter = filter;
            return this;
        }

        public Query build() {
            return new Query(filter);
        }
    }
}
