package com.evsaro.counting.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.network.client.callback.ResponseCallback;
import com.network.client.error.RequestError;

/**
 * Reports request failures in a dialog with a Close button. Subclasses must override onSuccess,
 * because this version throws.
 */
public class ErrorDialogCallback<T> implements ResponseCallback<T> {
    private final Context context;

    public ErrorDialogCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onError(RequestError error) {
        // A null error shows nothing.
        if (error != null) {
            Log.e(getClass().getSimpleName(), error.getMessage());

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
    public void onSuccess(T t) {
        throw new RuntimeException("Success must be implemented");
    }
}
