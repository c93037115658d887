/*
 * Dialog button handler that sends the contact details typed in the dialog as a feedback request
 * with no file, along with the activity's tags and image size. The result goes through the
 * fragment's shared feedbackCallback.
 */
package com.evsaro.counting.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.countpipes.R;

final class SendFeedbackClickListener implements android.content.DialogInterface.OnClickListener {
    final CountScreenFragment fragment;
    final ApiService apiService;
    final EditText contactField;

    SendFeedbackClickListener(CountScreenFragment fragment, ApiService apiService, EditText contactField) {
        this.fragment = fragment;
        this.apiService = apiService;
        this.contactField = contactField;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        RequestWrapper requestWrapper = apiService.createFeedbackRequest("Phone and/or email: " + contactField.getText().toString(), null, null, fragment.mainActivity.tags, fragment.mainActivity.imageWidth, fragment.mainActivity.imageHeight, false);
        AppUtils.hideKeyboard(contactField);
        // The request is queued before the counter changes, so the first send opens the dialog
        // right after it starts.
        apiService.execute(requestWrapper, fragment.feedbackCallback);

        // The counter rises with each send, and the progress dialog opens only when it reaches 1.
        // For example, a second tap at count 2 opens no new dialog.
        fragment.pendingFeedbackCount++;

        if (1 == fragment.pendingFeedbackCount) {
            fragment.sendingDialog = ProgressDialog.show(fragment.mainActivity, fragment.getString(R.string.sending), fragment.getString(R.string.minutes), true, false);
        }
    }
}
