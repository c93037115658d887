/*
 * Answers the clear-all-tags confirmation that CountScreenFragment shows in its shared
 * customAlertDialog. Confirming clears the tags and the area selection, reopens counting, resets
 * the count state and rebuilds the options popup. The second button and a dismiss request only
 * close the dialog, and the third does nothing.
 */
package com.evsaro.counting.fragments;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.CustomAlertDialog;
import com.evsaro.counting.session.UserSession;

final class ClearAllTagsActionListener implements CustomAlertDialog.CustomAlertDialogListener {
    /**
     * The handlers reach the fragment's package fields mainActivity, optionsPopup and
     * customAlertDialog through this reference, so they must still be set when a button is
     * pressed.
     */
    final CountScreenFragment fragment;

    ClearAllTagsActionListener(CountScreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFirstButtonClicked() {
        fragment.clearTags();
        fragment.mainActivity.openCountingFragment();
        fragment.mainActivity.resetCountState();
        fragment.clearAreaSelection();
        fragment.optionsPopup.dismiss();
        fragment.setupOptionsMenu();

        // For logged-in users, manual mode is forced while tags are not yet loaded.
        if (UserSession.getInstance().loggedIn) {
            if (!MainActivity.tagsLoaded) {
                MainActivity.manualMode = true;
            }
            fragment.mainActivity.countingPerformed = false;
        }
        fragment.customAlertDialog.dismiss();
    }

    @Override
    public final void onSecondButtonClicked() {
        fragment.customAlertDialog.dismiss();
    }

    @Override
    public final void onThirdButtonClicked() {
    }

    @Override
    public final void onDismissRequest() {
        fragment.customAlertDialog.dismiss();
    }
}
