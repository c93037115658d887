// Stand-in for the OneDrive SDK's children request builder (IItemCollectionRequestBuilder).
package com.onedrive.sdk.extensions;

import java.io.File;

public final class ItemCollectionRequestBuilder extends ItemPath {
    ItemCollectionRequestBuilder(File root, String id) {
        super(root, id);
    }

    public ItemCollectionRequest buildRequest() {
        return new ItemCollectionRequest(root, id);
    }

    /** The child with this name. */
    public ItemRequestBuilder byId(String name) {
        // This takes a name and joins it to this item's path, whereas the SDK's byId takes an item
        // id.
        return new ItemRequestBuilder(root, childId(name));
    }
}
