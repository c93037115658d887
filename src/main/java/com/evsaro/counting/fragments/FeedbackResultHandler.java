/*
 * Result callback for the count screen's feedback requests. It reports out-of-memory and other
 * errors in separate dialogs, logs success, and closes the fragment's sendingDialog.
 */
package com.evsaro.counting.fragments;

import android.util.Log;

import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.countpipes.R;

final class FeedbackResultHandler implements ResultCallback {
    final CountScreenFragment fragment;

    FeedbackResultHandler(CountScreenFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Results that arrive while the fragment is not resumed only close the progress dialog.
     */
    public final void onResult(BaseResponse baseResponse, Throwable throwable) {
        // Unlike FeedbackFragment, the result is not stored, so an error that arrives in the
        // background is never shown later.
        if (!fragment.isResumed()) {
            Log.d("xyz", "Image Request finished while in background");
            if (fragment.sendingDialog != null) {
                fragment.sendingDialog.dismiss();
            }
            return;
        }

        // Errors show a dialog; all results close the progress dialog.
        if (throwable instanceof OutOfMemoryError) {
            DialogHelper.showDialog(fragment.mainActivity, "", fragment.getString(R.string.error_request), true);
        } else if (throwable == null) {
            Log.d("xyz", "Image Feedback Sent");
        } else {
            DialogHelper.showDialog(fragment.mainActivity, "", fragment.getString(R.string.error_feedback), true);
        }
        if (fragment.sendingDialog != null) {
            fragment.sendingDialog.dismiss();
        }
    }
}
