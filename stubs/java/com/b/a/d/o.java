// Stand-in for the OneDrive SDK's Item: its id (the path in the drive folder), name and folder facet.
package com.b.a.d;

import java.io.File;

public class o {

    public String a;
    public String b;
    public c c;

    static o of(File root, String id) {
        File file = new File(root, id);
        o item = new o();
        item.a = id;
        item.b = file.getName();
        item.c = file.isDirectory() ? new c() : null;
        return item;
    }
}
