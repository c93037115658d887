/*
 * Dialog button handler that only dismisses the dialog it belongs to, with no further action on
 * the count screen.
 */
package com.evsaro.counting.fragments;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final CountScreenFragment fragment;

    DismissClickListener(CountScreenFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
