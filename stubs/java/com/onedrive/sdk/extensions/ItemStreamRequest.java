// Stand-in for the OneDrive SDK's item content request (IItemStreamRequest).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ItemStreamRequest extends ItemPath {
    ItemStreamRequest(File root, String id) {
        super(root, id);
    }

    /** Puts the item's content, creating or replacing the file. */
    public Item put(byte[] content) {
        File file = new File(root, id);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(content);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ClientException("Upload failed: " + id, e);
        }
        return Item.of(root, id);
    }
}
