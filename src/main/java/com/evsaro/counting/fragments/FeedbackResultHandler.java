package com.evsaro.counting.fragments;

import android.util.Log;

import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.countpipes.R;

final class FeedbackResultHandler implements ResultCallback {
    final CountFragment2 fragment;

    FeedbackResultHandler(CountFragment2 fragment) {
        this.fragment = fragment;
    }

    /**
     * Results are dropped while the fragment is not resumed; the progress dialog is then left
     * open.
     */
    public final void onResult(BaseResponse baseResponse, Throwable throwable) {
        if (!fragment.isResumed()) {
            Log.d("xyz", "Image Request finished while in background");
            return;
        }

        // Only OutOfMemoryError shows a dialog; other errors just close the progress dialog.
        if (throwable instanceof OutOfMemoryError) {
            DialogHelper.showDialog(fragment.mainActivity, "", fragment.getString(R.string.error_request), true);
        } else if (throwable == null) {
            Log.d("xyz", "Image Feedback Sent");
        }
        if (fragment.progressDialog2 != null) {
            fragment.progressDialog2.dismiss();
        }
    }
}
