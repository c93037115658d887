/*
 * Shows one non-cancelable alert dialog at a time. The dialog is kept in a static field, so a new
 * call first dismisses the one still on screen. The icon marks either an error or plain
 * information.
 */
package com.evsaro.counting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.countpipes.R;

public final class DialogHelper {

    private static AlertDialog dialog;

    public static void showDialog(final Activity activity, String title, String message, boolean isError) {

        final boolean restart = false;

        // A dialog that is no longer showing is replaced without being dismissed.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }

        // Because the dialog is not cancelable, back presses and outside taps do nothing, and only
        // the OK button closes it.
        dialog = new AlertDialog.Builder(activity).setMessage(message).setTitle(title).setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info).setCancelable(false).setNeutralButton(activity.getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (restart) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }
                }).show();
    }
}
