package com.evsaro.counting.Activities;

import android.app.ProgressDialog;

import com.evsaro.countpipes.R;
import com.google.android.gms.b.gh;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;
import com.google.android.gms.drive.d;

/**
 * Handles the metadata of a picked Drive file. It shows a progress dialog and opens the contents
 * with a callback chosen by MIME type. dialogs is a one-slot array shared with those callbacks,
 * which dismiss it and clear the slot.
 */
final class DriveMetadataCallback implements g {
    final MainActivity activity;
    final ProgressDialog[] dialogs;
    final d fileHandle;

    DriveMetadataCallback(MainActivity mainActivity, ProgressDialog[] progressDialogs, d file) {
        this.activity = mainActivity;
        this.dialogs = progressDialogs;
        this.fileHandle = file;
    }

    @Override
    public final void a(f result) {
        com.google.android.gms.drive.g.a_2 metadataResult = (com.google.android.gms.drive.g.a_2) result;
        if (metadataResult != null && metadataResult.b().a()) {
            String mimeType = metadataResult.a().a(gh.x);
            String fileName = metadataResult.a().a(gh.y);
            // An existing dialog is reused so a second one is not stacked on top.
            if (this.dialogs[0] == null) {
                this.dialogs[0] = new ProgressDialog(this.activity);
                this.dialogs[0].setTitle(this.activity.getString(R.string.loading));
                this.dialogs[0].setMessage(this.activity.getString(R.string.please_wait));
                this.dialogs[0].setIndeterminate(true);
                this.dialogs[0].setCancelable(false);
                this.dialogs[0].show();
            }
            if (mimeType.startsWith("image/")) {
                this.fileHandle.a(this.activity.googleApiClient, 268435456).a(new ImageContentCallback(this, fileName));
            } else if (mimeType.startsWith("application/zip")) {
                this.fileHandle.a(this.activity.googleApiClient, 268435456).a(new ZipContentCallback(this, fileName));
            }
        }
    }
}
