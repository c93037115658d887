// Stand-in for the Dropbox SDK's auth routes (DbxUserAuthRequests), sent through the raw client.
package com.dropbox.core.v2.auth;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWrappedException;
import com.dropbox.core.stone.StoneSerializers;
import com.dropbox.core.v2.DbxRawClientV2;

public final class DbxUserAuthRequests {

    private final DbxRawClientV2 client;

    public DbxUserAuthRequests(DbxRawClientV2 client) {
        this.client = client;
    }

    /** Revokes the client's access token. */
    public void tokenRevoke() throws DbxApiException, DbxException {
        try {
            client.rpcStyle(client.getHost().getApi(), "2/auth/token/revoke", null, false, StoneSerializers.void_(),
                    StoneSerializers.void_(), StoneSerializers.void_());
        } catch (DbxWrappedException e) {
            // Rethrown as DbxApiException with the route name added to the message.
            throw new DbxApiException(e.getRequestId(), e.getUserMessage(), "Unexpected error response for \"token/revoke\":" + e.getErrorValue());
        }
    }
}
