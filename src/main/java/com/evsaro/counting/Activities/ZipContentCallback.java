/*
 * Streams the contents of a zip picked from Drive to a local file of the same name, then passes
 * that file to MainActivity.importCntFile. On success, on a failed status and on any exception, it
 * dismisses the progress dialog held in the DriveMetadataCallback slot and clears that slot.
 */
package com.evsaro.counting.Activities;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles the opened Drive contents of a zip file. It copies them into SavedForEdit under the
 * app's external Documents folder (the public Documents folder below SDK 19), then imports that
 * copy as a count file.
 */
final class ZipContentCallback implements ResultCallback<DriveApi.DriveContentsResult> {
    final String fileName;
    final DriveMetadataCallback metadataCallback;

    ZipContentCallback(DriveMetadataCallback driveMetadataCallback, String fileName) {
        this.metadataCallback = driveMetadataCallback;
        this.fileName = fileName;
    }

    @Override
    public final void onResult(DriveApi.DriveContentsResult driveContentsResult) {
        try {
            if (driveContentsResult.getStatus().isSuccess()) {
                InputStream inputStream = driveContentsResult.getDriveContents().getInputStream();
                File file = new File(this.metadataCallback.activity.getExternalFilesDir("Documents"), "/SavedForEdit/");
                File file2;
                if (Build.VERSION.SDK_INT >= 19) {
                    file2 = new File(this.metadataCallback.activity.getExternalFilesDir("Documents"), "/SavedForEdit/");
                } else {
                    file2 = new File(Environment.getExternalStorageDirectory() + "/Documents", "/SavedForEdit/");
                }
                // mkdirs also creates any missing parent folders; its result is not checked, so a
                // failure only shows up as an IOException when the file is created.
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(file2.getAbsolutePath());
                stringBuilder.append("/");
                stringBuilder.append(this.fileName);
                // For example, a Drive title of report.zip gives the path of SavedForEdit followed
                // by /report.zip.
                String savedPath = stringBuilder.toString();
                // Canonical paths resolve .. segments and links, so a title such as ../x.zip that
                // would land outside SavedForEdit is rejected; the trailing separator stops a
                // sibling folder such as SavedForEditX from passing the prefix test.
                if (!new File(savedPath).getCanonicalPath().startsWith(file2.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + this.fileName);
                }
                // createNewFile does nothing if the file already exists, and the FileOutputStream
                // truncates it, so importing the same name again overwrites the earlier copy.
                new File(savedPath).createNewFile();
                OutputStream fileOutputStream = new FileOutputStream(savedPath);
                // Copies in 1 KB chunks until read returns -1 at the end of the stream; only the
                // count actually read is written, because the last chunk is usually shorter than
                // the buffer.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
                file2 = new File(savedPath);
                MainActivity mainActivity = this.metadataCallback.activity;
                // The import runs only after both streams are flushed and closed, so the file is
                // complete on disk when it is read.
                mainActivity.importCntFile(file2);
                if (this.metadataCallback.dialogs != null) {
                    this.metadataCallback.dialogs[0].dismiss();
                    this.metadataCallback.dialogs[0] = null;
                    return;
                }
                return;
            }
            Log.e("DyveCountingApp", "Error opening image from GoogleDrive: " + driveContentsResult.toString());
            if (this.metadataCallback.dialogs != null) {
                this.metadataCallback.dialogs[0].dismiss();
                this.metadataCallback.dialogs[0] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.metadataCallback.dialogs != null) {
                this.metadataCallback.dialogs[0].dismiss();
                this.metadataCallback.dialogs[0] = null;
            }
        }
    }
}
