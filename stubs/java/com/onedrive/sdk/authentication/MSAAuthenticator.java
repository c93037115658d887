// Stand-in for the OneDrive SDK's MSAAuthenticator: the app supplies its client id and scopes.
package com.onedrive.sdk.authentication;

public abstract class MSAAuthenticator implements IAuthenticator {

    /** The app's client id. */
    public abstract String getClientId();

    /** The scopes asked for. */
    public abstract String[] getScopes();
}
