/*
 * Immutable value for one navigation drawer row; the drawable resource id and the title are both
 * fixed when it is built.
 */
package com.evsaro.counting.CustomViews;

/**
 * One drawer row: an icon drawable id and a title.
 */
public final class DrawerItem {
    public final int iconResId;
    public final String title;

    public DrawerItem(int iconResId, String title) {
        this.iconResId = iconResId;
        this.title = title;
    }
}
