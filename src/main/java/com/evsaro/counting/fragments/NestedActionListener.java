package com.evsaro.counting.fragments;

import com.evsaro.counting.CountingManager;
import com.evsaro.counting.CustomViews.CustomAlertDialog;

final class NestedActionListener implements CustomAlertDialog.CustomAlertDialogListener {
    final CountFragment2.RecognitionTask task;

    NestedActionListener(CountFragment2.RecognitionTask task) {
        this.task = task;
    }

    @Override
    public final void onAccept() {
        task.fragment.customAlertDialog.dismissDialog();
        task.fragment.sendErrorFeedback(CountingManager.getLastErrorType());
    }

    @Override
    public final void onDecline() {
        // Decline and retry only close the dialog.
        task.fragment.customAlertDialog.dismissDialog();
    }

    @Override
    public final void onNeutral() {
    }

    @Override
    public final void onRetry() {
        task.fragment.customAlertDialog.dismissDialog();
    }
}
