// Stand-in for the Dropbox SDK's DbxClientV2: one access token's client for the stand-in's folder account.
package com.dropbox.core.e;

public final class a_2 {

    /** The raw client the routes go through. */
    public final c_2 a;
    /** The auth routes. */
    public final com.dropbox.core.e.a.a_2 b;

    public a_2(String accessToken) {
        this.a = new c_2(accessToken);
        this.b = new com.dropbox.core.e.a.a_2(this.a);
    }
}
