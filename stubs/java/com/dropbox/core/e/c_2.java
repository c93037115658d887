// Stand-in for the Dropbox SDK's raw client (DbxRawClientV2): the account is the folder files/cloud/dropbox.
package com.dropbox.core.e;

import com.dropbox.core.DbxHost;
import com.dropbox.core.c.c.i;
import com.dropbox.core.f;
import com.dropbox.core.l;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class c_2 {

    public final DbxHost a = new DbxHost();
    private final String accessToken;

    public c_2(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Calls an RPC route. The folder account has one: "2/auth/token/revoke", which returns nothing. */
    public Object a(String host, String route, Object arg, i argSerializer, i resultSerializer) throws l {
        if ("2/auth/token/revoke".equals(route)) {
            return null;
        }
        throw new l("unknown_route", null, route);
    }

    /** Uploads the stream as the file at a Dropbox path such as "/App/2024/report.csv", replacing it. */
    public void a(String path, InputStream in) throws f {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new f("invalid_access_token");
        }
        // The client is made from a token alone, so the folder is found through the running app.
        File target = new File(new File(android.app.ActivityThread.currentApplication().getFilesDir(), "cloud/dropbox"), path);
        try {
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new f("Upload failed: " + path, e);
        }
    }
}
