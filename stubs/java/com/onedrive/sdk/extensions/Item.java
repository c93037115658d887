// Stand-in for the OneDrive SDK's Item: its id (the path in the drive folder), name and folder facet.
package com.onedrive.sdk.extensions;

import java.io.File;

public class Item {

    public String id;
    public String name;
    public Folder folder;

    static Item of(File root, String id) {
        File file = new File(root, id);
        Item item = new Item();
        item.id = id;
        item.name = file.getName();
        item.folder = file.isDirectory() ? new Folder() : null;
        return item;
    }
}
