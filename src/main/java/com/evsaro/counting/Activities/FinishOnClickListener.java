/*
 * Dialog button listener that finishes the activity only when finishOnConfirm is true; the
 * constructor sets it to false, so a click leaves the activity running.
 */
package com.evsaro.counting.Activities;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean finishOnConfirm;

    FinishOnClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.finishOnConfirm = false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.finishOnConfirm) {
            this.activity.finish();
        }
    }
}
