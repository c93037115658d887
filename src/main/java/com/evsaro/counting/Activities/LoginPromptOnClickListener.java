/*
 * Dialog button listener that starts LoginActivity from the main activity with the integer extra
 * extendPlanFromPopup set to 1; it does not dismiss the dialog.
 */
package com.evsaro.counting.Activities;

import android.content.DialogInterface;
import android.content.Intent;

final class LoginPromptOnClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    LoginPromptOnClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(this.activity, LoginActivity.class);
        intent.putExtra("extendPlanFromPopup", 1);
        this.activity.startActivity(intent);
    }
}
