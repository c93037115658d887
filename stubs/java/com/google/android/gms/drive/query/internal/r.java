// Stand-in for Google Play services' LogicalFilter: its filters joined by the operator (and).
package com.google.android.gms.drive.query.internal;

import com.google.android.gms.drive.i;
import com.google.android.gms.drive.query.a_2;

import java.util.ArrayList;
import java.util.List;

public final class r extends a_2 {

    private final List<a_2> filters;

    /** x.f (and) is the one operator. */
    public r(x operator, List<? extends a_2> filters) {
        this.filters = new ArrayList<>(filters);
    }

    @Override
    public boolean matches(i metadata) {
        for (a_2 filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }
}
