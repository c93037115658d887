/*
 * Dialog button handler that cancels its dialog, then restarts recognition on the count screen,
 * but only if the fragment's daily limit check passes.
 */
package com.evsaro.counting.fragments;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final CountScreenFragment fragment;

    CancelClickListener(CountScreenFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();

        if (fragment.checkDailyLimit()) {
            fragment.startRecognition();
        }
    }
}
