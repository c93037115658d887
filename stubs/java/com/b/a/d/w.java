// Stand-in for the OneDrive SDK's OneDriveClient and its Builder; signing in gives it its drive folder.
package com.b.a.d;

import java.io.File;

public class w implements l {

    public com.b.a.a.d a;
    public com.b.a.b.d b;
    private com.b.a.f.l c;
    public com.b.a.g.b d;
    public com.b.a.i.d e;
    File root;

    /** Sets the client's serializer. */
    public static void a(w client, com.b.a.f.l serializer) {
        client.c = serializer;
    }

    /** Checks that the client has every part it needs before it signs in. */
    public void c_() {
        if (a == null || b == null || c == null || d == null || e == null) {
            throw new IllegalStateException("OneDrive client is missing its authenticator, executors, serializer, logger or http provider");
        }
    }

    @Override
    public Drive c() {
        return new Drive(root);
    }

    public static final class a_2 {
        public final w a = new w();
    }
}
