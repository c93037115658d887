/*
 * Callback for OneDrive SDK requests. It logs each failure's message under the runtime class's
 * simple name, then shows that message in an alert whose Close button dismisses it.
 */
package com.evsaro.counting.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * Reports OneDrive failures in a dialog with a Close button. Subclasses must override the success
 * method success(T), because this version throws.
 */
public class ErrorDialogCallback<T> implements ICallback<T> {
    private final Context context;

    public ErrorDialogCallback(Context context) {
        this.context = context;
    }

    @Override
    public void failure(ClientException error) {
        // A null error is ignored: nothing is logged and no dialog appears.
        if (error != null) {
            Log.e(getClass().getSimpleName(), error.getMessage());

            // The dialog is built on the context given to the constructor, so that context must be
            // able to host an alert.
            new AlertDialog.Builder(context)
                    .setTitle("Error")
                    .setMessage(error.getMessage())
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void success(T t) {
        throw new RuntimeException("Success must be implemented");
    }
}
