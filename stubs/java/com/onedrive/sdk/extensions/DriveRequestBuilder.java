// Stand-in for the OneDrive SDK's drive request builder (IDriveRequestBuilder): the drive is a folder.
package com.onedrive.sdk.extensions;

import java.io.File;

public final class DriveRequestBuilder {
    final File root;

    DriveRequestBuilder(File root) {
        this.root = root;
    }

    /** The root item. */
    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(root, "");
    }

    /** The item with this id. */
    public ItemRequestBuilder getItems(String id) {
        // The id is read as a path under the drive folder, whereas OneDrive ids are opaque item
        // ids.
        return new ItemRequestBuilder(root, id);
    }
}
