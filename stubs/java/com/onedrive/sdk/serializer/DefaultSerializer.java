// Stand-in for the OneDrive SDK's DefaultSerializer; the folder drive keeps items as files, so nothing is serialized.
package com.onedrive.sdk.serializer;

public class DefaultSerializer implements ISerializer {
}
