// Stand-in for the OneDrive SDK's ISerializer; the folder drive keeps items as files, so nothing is serialized.
package com.onedrive.sdk.serializer;

public interface ISerializer {
}
