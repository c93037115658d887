// Stand-in for the OneDrive SDK's DefaultHttpProvider; the folder drive is reached without HTTP.
package com.onedrive.sdk.http;

public class DefaultHttpProvider implements IHttpProvider {
}
