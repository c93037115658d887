// Stand-in for Google Play services' query Operator; f is "and".
package com.google.android.gms.drive.query.internal;

public final class x {

    public static final x f = new x();

    private x() {
    }
}
