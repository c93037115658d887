/*
 * Immutable value for one configuration page; the constructor sets the thumbnail path and name
 * once, and nothing changes them afterwards.
 */
package com.evsaro.counting.CustomViews;

/**
 * One page of the home screen's configuration pager: a thumbnail path (may be null) and a name.
 */
public final class FlowItem {
    public final String imagePath;
    public final String name;

    public FlowItem(String imagePath, String name) {
        this.imagePath = imagePath;
        this.name = name;
    }
}
