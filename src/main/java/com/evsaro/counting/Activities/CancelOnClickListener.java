/*
 * Dialog button listener whose onClick cancels the clicked dialog, so any cancel listener on that
 * dialog also runs.
 */
package com.evsaro.counting.Activities;

import android.content.DialogInterface;

final class CancelOnClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelOnClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
