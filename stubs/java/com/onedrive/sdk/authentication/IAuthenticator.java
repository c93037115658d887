// Stand-in for the OneDrive SDK's IAuthenticator, the sign-in a client is configured with.
package com.onedrive.sdk.authentication;

public interface IAuthenticator {
}
