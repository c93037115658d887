/*
 * A subclass supplies onNameEntered. The constructor builds the single-line EditText and both
 * buttons, and a text watcher re-checks the confirm button on every edit. onStart runs the same
 * check once the dialog is shown, because the button views don't exist before then.
 */
package com.evsaro.counting.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A dialog asking for one line of text. Its confirm button hands the text to onNameEntered and
 * stays off while the text is empty; the cancel button only closes it.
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
        // A null listener makes cancel only dismiss the dialog. The cast selects the
        // DialogInterface.OnClickListener overload of setButton.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refuseEmptyName();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        refuseEmptyName();
    }

    private void refuseEmptyName() {
        // getButton returns null before the dialog has been created, so the watcher can fire, for
        // example from setText before show, without failing.
        if (getButton(BUTTON_POSITIVE) != null) {
            // Text made only of whitespace counts as empty, so "  " keeps confirm disabled. " a "
            // enables it and is handed to onNameEntered untrimmed.
            getButton(BUTTON_POSITIVE).setEnabled(editText.getText().toString().trim().length() > 0);
        }
    }

    /**
     * Called when the text is confirmed.
     *
     * @param name The text entered in the dialog
     */
    public abstract void onNameEntered(String name);
}
