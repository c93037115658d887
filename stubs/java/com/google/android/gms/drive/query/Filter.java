// Stand-in for Google Play services' Filter of a drive query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    /** Whether the metadata passes the filter. */
    boolean matches(Metadata metadata);
}
