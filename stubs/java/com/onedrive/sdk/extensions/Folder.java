// Stand-in for the OneDrive SDK's Folder facet: an item that has one is a folder.
package com.onedrive.sdk.extensions;

public class Folder {
}
