/*
 * Common contract for a link: a display title and its target Uri.
 */
package com.evsaro.counting.links;

import android.net.Uri;

public interface LinkItem {

    String getTitle();

    Uri getUri();
}
