// Stand-in for the Dropbox SDK's serializer of a route's empty (void) argument or result.
package com.dropbox.core.c.c;

public final class i {

    public static final i a = new i();

    private i() {
    }
}
