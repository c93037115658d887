/*
 * Uploads one local file to Dropbox on a background thread, then settles its queue entry on the
 * main thread. doInBackground maps the local path to a Dropbox path, streams the file up and
 * reports success as a Boolean. onPostExecute then either queues the file again through AppUtils,
 * or removes its entry and, once no Dropbox upload is pending, marks the save options fragment up
 * to date. The activity supplies the app name string, the queue helpers and the fragment lookup.
 */
package com.evsaro.counting.Dropbox;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.fragments.SavePreferencesFragment;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countpipes.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one file to Dropbox under the folder tree the Drive and OneDrive uploads use: its path
 * relative to external storage, its top folder shown under the app's name. An upload removes the
 * file's Dropbox queue entry, and the save options show Dropbox up to date once no Dropbox upload
 * is left; a failed upload queues the file for the next syncDropboxQueue.
 */
public class UploadTask extends AsyncTask<Void, Void, Boolean> {

    private final DbxClientV2 client;
    private final File file;
    private final MainActivity activity;

    public UploadTask(DbxClientV2 client, File file, MainActivity activity) {
        this.client = client;
        this.file = file;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Strips the external storage prefix and replaces every "CountThings" in the rest with the
        // app name; e.g. <storage>/CountThings/Counts/a.jpg becomes /<app name>/Counts/a.jpg.
        String path = "/" + file.getAbsolutePath().replace(Environment.getExternalStorageDirectory() + "/", "")
                .replace("CountThings", activity.getString(R.string.app_name));
        try {
            InputStream inputStream = new FileInputStream(file);
            try {
                // OVERWRITE replaces any file already at the same Dropbox path instead of failing
                // or renaming, so uploading a changed file again succeeds.
                client.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            } finally {
                // Closed in finally so the file handle is released whether or not the upload
                // throws.
                inputStream.close();
            }
            Log.d("dropbox", "Uploaded " + file.getAbsolutePath() + " to " + path);
            return true;
        } catch (Exception e) {
            Log.e("dropbox", "Upload failed: " + file.getAbsolutePath(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        // Describes this file's Dropbox upload the same way for both outcomes, re-queueing or
        // removal.
        QueueItem item = new QueueItem(file.getAbsolutePath(), OPERATION_TYPE.OP_UPLOAD, CLOUD_STORAGE_TYPE.DROPBOX);
        if (!uploaded) {
            AppUtils.enqueueUpload(activity, item);
            return;
        }
        AppUtils.removeQueueItem(activity, item);
        // Counted after the removal, so the last upload to finish is the one that sees zero and
        // updates the screen.
        if (AppUtils.countPendingUploads(activity, CLOUD_STORAGE_TYPE.DROPBOX) == 0) {
            SavePreferencesFragment fragment = (SavePreferencesFragment) activity.getFragmentManager()
                    .findFragmentByTag(SavePreferencesFragment.class.getName());
            // Null when the save options screen is not currently added; in that case nothing is
            // updated.
            if (fragment != null) {
                fragment.setDropboxUpToDate();
            }
        }
    }
}
