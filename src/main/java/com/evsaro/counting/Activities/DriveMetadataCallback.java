package com.evsaro.counting.Activities;

import android.app.ProgressDialog;

import com.evsaro.countpipes.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResource;

/**
 * Receives the metadata of a file picked from Google Drive, shows a blocking progress dialog, then
 * opens the file read-only. Image MIME types go to ImageContentCallback and zip types go to
 * ZipContentCallback. This object and its dialog slot are passed along, and each content callback
 * dismisses the dialog and clears the slot when it ends.
 */
final class DriveMetadataCallback implements ResultCallback<DriveResource.MetadataResult> {
    final MainActivity activity;
    /**
     * One-element holder, so the dialog created here can be dismissed and set to null by the
     * content callback that receives this object.
     */
    final ProgressDialog[] dialogs;
    final DriveFile fileHandle;

    DriveMetadataCallback(MainActivity mainActivity, ProgressDialog[] progressDialogs, DriveFile file) {
        this.activity = mainActivity;
        this.dialogs = progressDialogs;
        this.fileHandle = file;
    }

    @Override
    public final void onResult(DriveResource.MetadataResult metadataResult) {
        if (metadataResult != null && metadataResult.getStatus().isSuccess()) {
            String mimeType = metadataResult.getMetadata().getMimeType();
            String fileName = metadataResult.getMetadata().getTitle();
            // A dialog already in the slot is reused rather than a second one being stacked on
            // top.
            if (this.dialogs[0] == null) {
                this.dialogs[0] = new ProgressDialog(this.activity);
                this.dialogs[0].setTitle(this.activity.getString(R.string.loading));
                this.dialogs[0].setMessage(this.activity.getString(R.string.please_wait));
                this.dialogs[0].setIndeterminate(true);
                this.dialogs[0].setCancelable(false);
                this.dialogs[0].show();
            }
            // Prefix matching lets image/png, image/jpeg and the other image subtypes all take the
            // image path.
            if (mimeType.startsWith("image/")) {
                this.fileHandle.open(this.activity.googleApiClient, DriveFile.MODE_READ_ONLY).setResultCallback(new ImageContentCallback(this, fileName));
            } else if (mimeType.startsWith("application/zip")) {
                this.fileHandle.open(this.activity.googleApiClient, DriveFile.MODE_READ_ONLY).setResultCallback(new ZipContentCallback(this, fileName));
            }
        }
    }
}
