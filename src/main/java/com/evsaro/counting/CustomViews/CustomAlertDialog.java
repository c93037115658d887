/*
 * Drives a dialog that sits in the screen's own view tree and is shown and hidden by visibility,
 * not as a separate window. The constructor finds the message, three buttons and two dividers
 * under root, gives the buttons and root one shared click listener, and hides root. reset,
 * setMessage, getButton and layoutButtons prepare the contents, while show and dismiss only change
 * root's visibility and leave the contents as they are. Every tap goes to the public listener
 * field, which the caller sets before show.
 */
package com.evsaro.counting.CustomViews;

import android.view.View;
import android.widget.TextView;

import com.evsaro.countpipes.R;

/**
 * The dialog drawn inside a screen's own layout (layout/custom_alert_dialog): a message and up to
 * three text buttons over the screen. One instance serves every dialog of a screen: each one calls
 * reset(), sets the message, button texts and listener, then show(). The listener decides what
 * closes the dialog.
 */
public class CustomAlertDialog {

    /**
     * The three buttons (0, 1, 2) and a tap beside the dialog, which asks for it to close.
     */
    public interface CustomAlertDialogListener {
        void onFirstButtonClicked();
        void onSecondButtonClicked();
        void onThirdButtonClicked();
        void onDismissRequest();
    }

    /**
     * Receives every tap, and the click handler calls it directly, so it has to be set before the
     * dialog is shown.
     */
    public CustomAlertDialogListener listener = null;
    /**
     * Index order matches the callbacks: buttons[0] goes to onFirstButtonClicked, [1] to
     * onSecondButtonClicked and [2] to onThirdButtonClicked.
     */
    public final TextView[] buttons = new TextView[3];
    /** The dividers before buttons 1 and 2. */
    public final View secondDivider, thirdDivider;

    private final View root;
    private final TextView message;

    public CustomAlertDialog(View root) {
        this.root = root;
        message = (TextView) root.findViewById(R.id.alertDialogMessage);
        buttons[0] = (TextView) root.findViewById(R.id.alertDialogButton1);
        buttons[1] = (TextView) root.findViewById(R.id.alertDialogButton2);
        buttons[2] = (TextView) root.findViewById(R.id.alertDialogButton3);
        secondDivider = root.findViewById(R.id.alertDialogDivider2);
        thirdDivider = root.findViewById(R.id.alertDialogDivider3);

        // One handler serves all four views and tells them apart by identity, so which callback
        // runs depends only on the view tapped.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Root is the only other view with this handler, so the final branch means a tap
                // on root outside the clickable message box.
                if (v == buttons[0])
                    listener.onFirstButtonClicked();
                else if (v == buttons[1])
                    listener.onSecondButtonClicked();
                else if (v == buttons[2])
                    listener.onThirdButtonClicked();
                else
                    listener.onDismissRequest();
            }
        };
        for (TextView button : buttons)
            button.setOnClickListener(clickListener);
        root.setOnClickListener(clickListener);
        // The box holding the message takes its own taps, so only a tap beside it asks to close.
        ((View) message.getParent()).setClickable(true);
        // Starts hidden, so nothing appears until show.
        root.setVisibility(View.GONE);
    }

    /**
     * Back to a blank three-button dialog: no message, button texts empty, all buttons and
     * dividers shown.
     */
    public void reset() {
        message.setText("");
        for (TextView button : buttons) {
            button.setText("");
            button.setVisibility(View.VISIBLE);
        }
        // reset undoes an earlier layoutButtons call, so a three-button dialog needs no further
        // call.
        secondDivider.setVisibility(View.VISIBLE);
        thirdDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Lays the buttons out for a one- or two-button dialog: the third button and its divider go,
     * and the second divider follows the second button, which the caller may have hidden.
     */
    public void layoutButtons() {
        // Call this after deciding button 1's visibility, because the second divider copies that
        // visibility as it stands now. For example, if button 1 is GONE, the result is a
        // one-button dialog with no divider at all.
        buttons[2].setVisibility(View.GONE);
        thirdDivider.setVisibility(View.GONE);
        secondDivider.setVisibility(buttons[1].getVisibility());
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
    }

    /**
     * Valid indices are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
     */
    public TextView getButton(int index) {
        return buttons[index];
    }

    /**
     * Shows whatever was last set, so call reset and set the contents first, or an earlier
     * dialog's text appears again.
     */
    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        root.setVisibility(View.GONE);
    }
}
