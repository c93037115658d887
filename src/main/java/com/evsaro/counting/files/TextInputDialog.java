package com.evsaro.counting.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * A dialog asking for one line of text. Its confirm button hands the text to onNameEntered; the
 * cancel button only closes it.
 */
public abstract class TextInputDialog extends AlertDialog {

    public final EditText editText;

    public TextInputDialog(Context context, String confirmLabel, String title) {
        super(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        setTitle(title);
        setView(editText);
        setButton(BUTTON_POSITIVE, confirmLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNameEntered(editText.getText().toString());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * Called when the text is confirmed.
     *
     * @param name The text entered in the dialog
     */
    public abstract void onNameEntered(String name);
}
