// Stand-in for Google Play services' Drive file picker builder; the pick answers with extra "response_drive_id".
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public final class OpenFileActivityBuilder {

    private String[] mimeTypes = new String[0];

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    /** The picker: it lists the drive folder's files of the MIME types set. */
    public IntentSender build(GoogleApiClient client) {
        // No connection check is made here, unlike Play services' builder, which throws
        // IllegalStateException when the client is not connected.
        Intent intent = new Intent("com.google.android.gms.drive.action.PICK_FILE")
                .putExtra("mime_types", mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                .getIntentSender();
    }
}
