/*
 * Runnable that focuses an edit text and asks the count screen activity's input method service to
 * show the soft keyboard for it.
 */
package com.evsaro.counting.fragments;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowKeyboardRunnable implements Runnable {
    final CountScreenFragment fragment;
    final EditText editText;

    ShowKeyboardRunnable(CountScreenFragment fragment, EditText text) {
        this.fragment = fragment;
        editText = text;
    }

    public final void run() {
        // Focus is requested first, because showSoftInput acts on the view that is focused.
        editText.requestFocusFromTouch();

        // Shows the soft input
        InputMethodManager lManager = (InputMethodManager) fragment.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.showSoftInput(editText, 0);
    }
}
