// Stand-in for Google Play services' LogicalFilter: its filters joined by the operator (and).
package com.google.android.gms.drive.query.internal;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Filter;

import java.util.ArrayList;
import java.util.List;

public final class LogicalFilter implements Filter {

    private final List<Filter> filters = new ArrayList<>();

    /** Operator.AND is the one operator. */
    public LogicalFilter(Operator operator, Iterable<Filter> filters) {
        // The operator argument is ignored and the filters are always joined by and, unlike Play
        // services' LogicalFilter, which also handles or.
        for (Filter filter : filters) {
            this.filters.add(filter);
        }
    }

    @Override
    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }
}
