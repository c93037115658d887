// Stand-in for the OneDrive SDK's IOneDriveClient: its drive's items are files in the drive folder.
package com.onedrive.sdk.extensions;

public interface IOneDriveClient {

    /** The drive. */
    DriveRequestBuilder getDrive();
}
