package com.evsaro.counting.fragments;

import com.evsaro.counting.CountingManager;
import com.evsaro.counting.CustomViews.CustomAlertDialog;

/**
 * Answers the dialog shown when a count fails with an error: the first button sends the photo as
 * feedback; the second button, like a dismiss, closes the dialog.
 */
final class NestedActionListener implements CustomAlertDialog.CustomAlertDialogListener {
    final CountScreenFragment.RecognitionTask task;

    NestedActionListener(CountScreenFragment.RecognitionTask task) {
        this.task = task;
    }

    @Override
    public final void onFirstButtonClicked() {
        task.fragment.customAlertDialog.dismiss();
        task.fragment.sendErrorFeedback(CountingManager.getLastErrorType());
    }

    @Override
    public final void onSecondButtonClicked() {
        task.fragment.customAlertDialog.dismiss();
    }

    @Override
    public final void onThirdButtonClicked() {
    }

    @Override
    public final void onDismissRequest() {
        task.fragment.customAlertDialog.dismiss();
    }
}
