// Stand-in for the OneDrive SDK's IOneDriveClient and its requests: items are files in the drive folder.
package com.b.a.d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface l {

    /** The drive. */
    Drive c();

    final class Drive {
        final File root;

        Drive(File root) {
            this.root = root;
        }

        /** The root item. */
        public Item a() {
            return new Item(root, "");
        }

        /** The item with this id. */
        public Item a(String id) {
            return new Item(root, id);
        }
    }

    /** What the requests share: the drive folder and the item's id, its path in that folder. */
    abstract class Node {
        final File root;
        final String id;

        Node(File root, String id) {
            this.root = root;
            this.id = id;
        }

        /** The id of the child with this name. */
        String childId(String name) {
            return id.isEmpty() ? name : id + "/" + name;
        }
    }

    final class Item extends Node {
        Item(File root, String id) {
            super(root, id);
        }

        public Request a() {
            return new Request(root, id);
        }

        public Children b() {
            return new Children(root, id);
        }

        /** The item's content: its requests address the item itself. */
        public Item c() {
            return this;
        }
    }

    final class Request extends Node {
        Request(File root, String id) {
            super(root, id);
        }

        /** Gets the item, or null when there is none. */
        public o a() {
            return new File(root, id).exists() ? o.of(root, id) : null;
        }

        /** Puts the item's content, creating or replacing the file. */
        public o a(byte[] content) {
            File file = new File(root, id);
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new com.b.a.c.b("Upload failed: " + id, e);
            }
            return o.of(root, id);
        }
    }

    final class Children extends Node {
        Children(File root, String id) {
            super(root, id);
        }

        public ChildrenRequest a() {
            return new ChildrenRequest(root, id);
        }

        /** The child with this name. */
        public Item a(String name) {
            return new Item(root, childId(name));
        }
    }

    final class ChildrenRequest extends Node {
        ChildrenRequest(File root, String id) {
            super(root, id);
        }

        /** Gets the children. */
        public Page a() {
            List<o> children = new ArrayList<>();
            File[] files = new File(root, id).listFiles();
            if (files != null) {
                for (File file : files) {
                    children.add(o.of(root, childId(file.getName())));
                }
            }
            return new Page(children);
        }

        /** Creates a child: a folder when the item has a folder facet, else an empty file. */
        public o a(o item) {
            String childId = childId(item.b);
            File file = new File(root, childId);
            try {
                boolean created = item.c != null ? file.mkdirs() || file.isDirectory() : file.createNewFile() || file.isFile();
                if (!created) {
                    throw new IOException("Cannot create " + file);
                }
            } catch (IOException e) {
                throw new com.b.a.c.b("Create failed: " + childId, e);
            }
            return o.of(root, childId);
        }
    }

    final class Page {
        private final List<o> items;

        Page(List<o> items) {
            this.items = items;
        }

        /** The items of this page. */
        public List<o> a() {
            return items;
        }
    }
}
