// Stand-in for the OneDrive SDK's item request (IItemRequest).
package com.onedrive.sdk.extensions;

import java.io.File;

public final class ItemRequest extends ItemPath {
    ItemRequest(File root, String id) {
        super(root, id);
    }

    /** Gets the item, or null when there is none. */
    public Item get() {
        // A missing item gives null here, unlike the SDK's get, which throws a ClientException.
        return new File(root, id).exists() ? Item.of(root, id) : null;
    }
}
