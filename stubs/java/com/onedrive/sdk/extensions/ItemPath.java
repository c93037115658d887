// What the stand-in's request builders and requests share: the drive folder and the item's id, its path in that folder.
package com.onedrive.sdk.extensions;

import java.io.File;

abstract class ItemPath {
    final File root;
    final String id;

    ItemPath(File root, String id) {
        this.root = root;
        this.id = id;
    }

    /** The id of the child with this name. */
    String childId(String name) {
        return id.isEmpty() ? name : id + "/" + name;
    }
}
