/*
 * The two link kinds; BundleLink matches stored linkType strings against these names.
 */
package com.evsaro.counting.links;

public enum LinkType {
    WebViewLink,

    DownloadLink
}
