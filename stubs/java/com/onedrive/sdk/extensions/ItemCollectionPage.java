// Stand-in for the OneDrive SDK's page of children (IItemCollectionPage).
package com.onedrive.sdk.extensions;

import java.util.List;

public final class ItemCollectionPage {
    private final List<Item> items;

    ItemCollectionPage(List<Item> items) {
        this.items = items;
    }

    /** The items of this page. */
    public List<Item> getCurrentPage() {
        // This holds every child, and there is never a next page, unlike the SDK's paged
        // collections.
        return items;
    }
}
