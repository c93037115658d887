/*
 * Dialog button handler that starts a new count on the count screen, without itself canceling or
 * dismissing the dialog.
 */
package com.evsaro.counting.fragments;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
    final CountScreenFragment fragment;

    RetryClickListener(CountScreenFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        fragment.startCount();
    }
}
