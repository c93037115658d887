// Stand-in for Google Play services' MetadataBuffer: the metadata a listing or query found.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class j implements Iterable<i> {

    private final List<i> items;

    j(List<i> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public Iterator<i> iterator() {
        return items.iterator();
    }

    /** Releases the buffer. */
    public void a() {
        items.clear();
    }
}
