// Stand-in for Dropbox's Chooser SDK: the pick is answered with a local file's Uri as the result's data.
package com.evsaro.counting.Dropbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class DbxChooser {

    /**
     * Only FILE_CONTENT here; the Chooser SDK's ResultType also offers PREVIEW_LINK and
     * DIRECT_LINK.
     */
    public enum ResultType {
        FILE_CONTENT
    }

    private final String appKey;
    private ResultType resultType = ResultType.FILE_CONTENT;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    /** Starts the chooser; its answer comes back to the activity under requestCode. */
    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent("com.dropbox.android.intent.action.GET_CONTENT")
                .putExtra("EXTRA_APP_KEY", appKey)
                .putExtra("EXTRA_RESULT_TYPE", resultType.name());
        activity.startActivityForResult(intent, requestCode);
    }

    /** A chooser answer: for FILE_CONTENT, the chosen file's local Uri. */
    public static final class Result {

        private final Intent data;

        public Result(Intent data) {
            this.data = data;
        }

        public Uri getLink() {
            return data.getData();
        }
    }
}
