/*
 * Connects the Google API client and, if the connection succeeds, opens the Drive file picker
 * limited to the given MIME types, with the result returned to MainActivity under request code 11.
 */
package com.evsaro.counting.Activities;

import android.content.IntentSender;

import com.google.android.gms.drive.Drive;

public final class OpenFileIntentRunnable implements Runnable {
    final MainActivity activity;
    final String[] mimeTypes;

    public OpenFileIntentRunnable(MainActivity mainActivity, String[] mimeTypeArray) {
        this.activity = mainActivity;
        this.mimeTypes = mimeTypeArray;
    }

    @Override
    public final void run() {
        try {
            // blockingConnect waits on the calling thread and must not run on the main thread, so
            // this Runnable belongs on a worker thread.
            if (this.activity.googleApiClient.blockingConnect().isSuccess()) {
                IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().setMimeType(this.mimeTypes)
                        .build(this.activity.googleApiClient);
                this.activity.startIntentSenderForResult(intentSender, 11, null, 0, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
