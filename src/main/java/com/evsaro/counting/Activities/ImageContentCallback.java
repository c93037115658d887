/*
 * Handles the opened Drive contents of an image. It decodes the stream into a bitmap, saves it
 * through AppUtils.saveBitmapToPictures under the Drive title and loads the returned path into
 * MainActivity. On success, on a failed status and on any exception, it dismisses the progress
 * dialog held in the DriveMetadataCallback slot and clears that slot.
 */
package com.evsaro.counting.Activities;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.evsaro.counting.util.AppUtils;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;

import java.io.InputStream;

final class ImageContentCallback implements ResultCallback<DriveApi.DriveContentsResult> {
    final String fileName;
    final DriveMetadataCallback metadataCallback;

    ImageContentCallback(DriveMetadataCallback driveMetadataCallback, String fileName) {
        this.metadataCallback = driveMetadataCallback;
        this.fileName = fileName;
    }

    @Override
    public final void onResult(DriveApi.DriveContentsResult driveContentsResult) {
        try {
            if (driveContentsResult.getStatus().isSuccess()) {
                InputStream inputStream = driveContentsResult.getDriveContents().getInputStream();
                // The whole stream is decoded before loadImagePath runs, and the stream is closed
                // only after it returns.
                String savedPath = AppUtils.saveBitmapToPictures(BitmapFactory.decodeStream(inputStream), this.fileName);
                MainActivity mainActivity = this.metadataCallback.activity;
                mainActivity.loadImagePath(savedPath);
                inputStream.close();
                if (this.metadataCallback.dialogs != null) {
                    this.metadataCallback.dialogs[0].dismiss();
                    // Clearing the slot lets DriveMetadataCallback build a fresh dialog for the
                    // next picked file.
                    this.metadataCallback.dialogs[0] = null;
                    return;
                }
                return;
            }
            // On a failed status the result is logged, and the dialog is still dismissed so the
            // screen is not left blocked.
            Log.e("DyveCountingApp", "Error opening image from GoogleDrive: " + driveContentsResult.toString());
            if (this.metadataCallback.dialogs != null) {
                this.metadataCallback.dialogs[0].dismiss();
                this.metadataCallback.dialogs[0] = null;
            }
        } catch (Exception e) {
            if (this.metadataCallback.dialogs != null) {
                this.metadataCallback.dialogs[0].dismiss();
                this.metadataCallback.dialogs[0] = null;
            }
            e.printStackTrace();
        }
    }
}
