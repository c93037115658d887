// Stand-in for the OneDrive SDK's IHttpProvider; the folder drive is reached without HTTP.
package com.onedrive.sdk.http;

public interface IHttpProvider {
}
