// Stand-in for the Dropbox SDK's auth routes (DbxUserAuthRequests), sent through the raw client.
package com.dropbox.core.e.a;

import com.dropbox.core.e.c_2;

public final class a_2 {

    public final c_2 a;

    public a_2(c_2 client) {
        this.a = client;
    }
}
