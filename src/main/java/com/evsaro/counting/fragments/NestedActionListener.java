package com.evsaro.counting.fragments;

import com.evsaro.counting.CountingManager;
import com.evsaro.counting.CustomViews.CustomAlertDialog;

final class NestedActionListener implements CustomAlertDialog.CustomAlertDialogListener {
    final CountFragment2.RecognitionTask task;

    NestedActionListener(CountFragment2.RecognitionTask task) {
        this.task = task;
    }

    @Override
    public final void onFirstButtonClicked() {
        task.fragment.customAlertDialog.dismiss();
        task.fragment.sendErrorFeedback(CountingManager.getLastErrorType());
    }

    @Override
    public final void onSecondButtonClicked() {
        // Decline and retry only close the dialog.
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
