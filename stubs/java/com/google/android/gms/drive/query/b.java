// Stand-in for Google Play services' Filters: a field equal to (or, for parents, holding) a value.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.MetadataField;
import com.google.android.gms.drive.i;

public final class b {

    public static <T> a_2 a(final MetadataField<T> field, final T value) {
        return new a_2() {
            @Override
            public boolean matches(i metadata) {
                return value.equals(metadata.a(field));
            }
        };
    }
}
