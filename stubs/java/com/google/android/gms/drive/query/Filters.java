// Stand-in for Google Play services' Filters: a field equal to (or, for parents, holding) a value, and filters joined by "and".
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;
import com.google.android.gms.drive.query.internal.LogicalFilter;
import com.google.android.gms.drive.query.internal.Operator;

public final class Filters {

    /** The field equals the value. */
    public static <T> Filter eq(final MetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(metadata.get(field));
            }
        };
    }

    /** The collection field holds the value; in the drive folder an item has one parent. */
    public static <T> Filter in(MetadataField<T> field, T value) {
        // Unlike Play services, which tests whether a collection holds the value, this passes only
        // when the field's whole value equals value.
        return eq(field, value);
    }

    /** Every filter passes. */
    public static Filter and(Iterable<Filter> filters) {
        return new LogicalFilter(Operator.AND, filters);
    }
}
