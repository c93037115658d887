// Stand-in for the OneDrive SDK's MSAAuthenticator: the app supplies its client id and scopes.
package com.b.a.a;

public abstract class f implements d {

    /** The app's client id. */
    public abstract String a();

    /** The scopes asked for. */
    public abstract String[] b();
}
