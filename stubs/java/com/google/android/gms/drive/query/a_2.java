// Stand-in for Google Play services' Filter of a drive query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;

public abstract class a_2 {

    public abstract boolean matches(i metadata);
}
