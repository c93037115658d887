package com.evsaro.counting.fragments;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.CustomAlertDialog;
import com.evsaro.counting.session.UserSession;

final class SupportActionListener implements CustomAlertDialog.CustomAlertDialogListener {
    final CountFragment2 fragment;

    SupportActionListener(CountFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAccept() {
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
        fragment.customAlertDialog.dismissDialog();
    }

    @Override
    public final void onDecline() {
        fragment.customAlertDialog.dismissDialog();
    }

    @Override
    public final void onNeutral() {
    }

    @Override
    public final void onRetry() {
        fragment.customAlertDialog.dismissDialog();
    }
}
