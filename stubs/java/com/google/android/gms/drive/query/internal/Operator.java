// Stand-in for Google Play services' query Operator; AND is the one the app uses.
package com.google.android.gms.drive.query.internal;

public final class Operator {

    public static final Operator AND = new Operator();

    private Operator() {
    }
}
