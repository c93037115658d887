// Stand-in for the OneDrive SDK's item request builder (IItemRequestBuilder).
package com.onedrive.sdk.extensions;

import java.io.File;

public final class ItemRequestBuilder extends ItemPath {
    ItemRequestBuilder(File root, String id) {
        super(root, id);
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(root, id);
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(root, id);
    }

    /** The item's content. */
    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(root, id);
    }
}
