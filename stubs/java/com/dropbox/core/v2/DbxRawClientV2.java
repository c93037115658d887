// Stand-in for the Dropbox SDK's raw client (DbxRawClientV2): the account is the folder files/cloud/dropbox.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxWrappedException;
import com.dropbox.core.stone.StoneSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DbxRawClientV2 {

    private final DbxHost host = new DbxHost();
    private final String accessToken;

    public DbxRawClientV2(String accessToken) {
        this.accessToken = accessToken;
    }

    public DbxHost getHost() {
        return host;
    }

    /** Calls an RPC route. The folder account has one: "2/auth/token/revoke", which returns nothing. */
    public <ArgT, ResT, ErrT> ResT rpcStyle(String host, String path, ArgT arg, boolean noAuth,
            StoneSerializer<ArgT> argSerializer, StoneSerializer<ResT> responseSerializer,
            StoneSerializer<ErrT> errorSerializer) throws DbxWrappedException {
        // No request goes out. Host, argument, auth flag and serializers are ignored, and any path
        // but token revoke fails, whereas the SDK's raw client sends the call over HTTPS.
        if ("2/auth/token/revoke".equals(path)) {
            return null;
        }
        throw new DbxWrappedException("unknown_route", null, path);
    }

    /**
     * The stand-in's upload route: writes the stream as the file at a Dropbox path such as
     * "/App/2024/report.csv", replacing it when overwrite is set (else a file already there is a conflict).
     */
    public void upload(String path, InputStream in, boolean overwrite) throws DbxException {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new DbxException("invalid_access_token");
        }
        // The client is made from a token alone, so the folder is found through the running app.
        File target = new File(new File(android.app.ActivityThread.currentApplication().getFilesDir(), "cloud/dropbox"), path);
        if (!overwrite && target.exists()) {
            throw new DbxException("path/conflict/file: " + path);
        }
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
            throw new DbxException("Upload failed: " + path, e);
        }
    }
}
