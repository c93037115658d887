/*
 * Wraps a Bundle of extras as a LinkItem, reading the name, extension, link Uri and link type from
 * fixed keys.
 */
package com.evsaro.counting.links;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public final class BundleLink implements LinkItem {

    private Bundle extras;

    BundleLink(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public String getTitle() {
        // Example: name "report" with extension ".pdf" gives "report.pdf"; a missing or empty
        // extension gives the name alone.
        String extension = extras.getString("extension");
        return TextUtils.isEmpty(extension)
                ? extras.getString("name") : extras.getString("name") + extension;
    }

    @Override
    public Uri getUri() {
        return extras.getParcelable("link");
    }

    public LinkType getLinkType() {
        String extra = extras.getString("linkType", "none");

        LinkType type = null;

        // An unknown or absent linkType, including the default "none", yields null.
        try {
            type = Enum.valueOf(LinkType.class, extra);
        } catch (IllegalArgumentException e) {
        }

        return type;

    }

}
