// Stand-in for Google Play services' Drive API entry: the drive is the folder files/cloud/drive of the app.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api f = new Api();
    public static final Scope b = new Scope();
    public static final Scope c = new Scope();
    public static final com.google.android.gms.drive.b h = new com.google.android.gms.drive.b();

    public static final Api API = f;
    public static final Scope SCOPE_FILE = b;
    public static final Scope SCOPE_APPFOLDER = c;
}
