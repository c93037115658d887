/*
 * Starts the OneDrive picker from an activity and turns the matching result into a LinkItem.
 * openLink and handleResult share REQUEST_CODE, so the host must forward its onActivityResult to
 * handleResult.
 */
package com.evsaro.counting.links;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the OneDrive app's file picker for this app id. The pick comes back to the activity as
 * request 0xF0F0 with the chosen file's "name", "extension", "link" (a Uri) and "linkType" extras,
 * which BundleLink reads.
 */
public final class LinkPicker implements LinkHandler {

    static final int REQUEST_CODE = 0xF0F0;

    private final String appId;

    public LinkPicker(String appId) {
        this.appId = appId;
    }

    @Override
    public void openLink(Activity activity, LinkType type) {
        Intent intent = new Intent("onedrive.intent.action.PICKER");
        intent.putExtra("appId", appId);
        // The enum constant's name, e.g. DownloadLink as CloudTest sends it back.
        intent.putExtra("linkType", type.name());
        // Nothing is started when no installed app takes the picker intent.
        if (IntentHelper.canResolveIntent(activity, intent)) {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } else {
            Log.e("LinkPicker", "No app takes the OneDrive picker intent");
        }
    }

    @Override
    public LinkItem handleResult(int requestCode, int resultCode, Intent data) {
        // Any other request, a cancel or an empty result gives null.
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return null;
        }
        return new BundleLink(data.getExtras());
    }
}
