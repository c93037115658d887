// Stand-in for the OneDrive SDK's children request (IItemCollectionRequest).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ItemCollectionRequest extends ItemPath {
    ItemCollectionRequest(File root, String id) {
        super(root, id);
    }

    /** Gets the children. */
    public ItemCollectionPage get() {
        List<Item> children = new ArrayList<>();
        File[] files = new File(root, id).listFiles();
        // A missing item, or one that is a file, gives an empty page here, unlike the SDK, whose
        // request fails with a ClientException.
        if (files != null) {
            for (File file : files) {
                children.add(Item.of(root, childId(file.getName())));
            }
        }
        return new ItemCollectionPage(children);
    }

    /** Creates a child: a folder when the item has a folder facet, else an empty file. */
    public Item create(Item item) {
        String childId = childId(item.name);
        File file = new File(root, childId);
        try {
            boolean created = item.folder != null ? file.mkdirs() || file.isDirectory() : file.createNewFile() || file.isFile();
            if (!created) {
                throw new IOException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new ClientException("Create failed: " + childId, e);
        }
        return Item.of(root, childId);
    }
}
