// Stand-in for the OneDrive SDK's item content request builder (IItemStreamRequestBuilder).
package com.onedrive.sdk.extensions;

import java.io.File;

public final class ItemStreamRequestBuilder extends ItemPath {
    ItemStreamRequestBuilder(File root, String id) {
        super(root, id);
    }

    public ItemStreamRequest buildRequest() {
        return new ItemStreamRequest(root, id);
    }
}
