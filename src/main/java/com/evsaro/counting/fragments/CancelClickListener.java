package com.evsaro.counting.fragments;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final CountFragment2 fragment;

    CancelClickListener(CountFragment2 fragment) {
        this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();

        // After cancelling, recognition restarts only when checkDailyLimit returns true.
        if (fragment.checkDailyLimit()) {
            fragment.startRecognition();
        }
    }
}
