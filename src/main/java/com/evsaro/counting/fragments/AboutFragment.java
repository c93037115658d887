/*
 * Shows the about screen: it inflates the about layout, fills the name, version and build labels,
 * and wires the logo, the footer and the four legal links to one click handler. The host
 * MainActivity is captured in onCreateView, and every later callback uses it, so those callbacks
 * rely on onCreateView having run first. onStart builds a fresh top bar on each start and labels
 * its back side from whichever of the activity's bFromMain, bFromEdit, bFromSetup or bFromSave
 * flags is set. onBackClicked reads the same flags in the same order, so the label always names
 * the screen that back returns to.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

/**
 * Serves as both the click listener for its own views and the top bar listener, so the single
 * onClick switch and onBackClicked handle all user input.
 */
public final class AboutFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
    private MainActivity activity;
    /**
     * Read in onStart together with the session's logged-in state; when both are true, the screen
     * leaves at once through onBackClicked.
     */
    private boolean needsRefresh;

    @Override
    public void onBackClicked() {
        // The flags are tested in a fixed order, so if more than one is set the first match wins;
        // if none is set, the back tap does nothing.
        if (activity.bFromMain) {
            activity.showWelcomeFragment();
        } else if (activity.bFromEdit) {
            activity.openEditFragment();
        } else if (activity.bFromSetup) {
            activity.openCountingFragment();
        } else if (activity.bFromSave) {
            activity.openSaveFragment();
        }
    }

    /**
     * The next slot of the top bar is given a null label and hidden in onStart, and this callback
     * has no action.
     */
    @Override
    public void onNextClicked() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both the logo and the footer open the website string from resources, using whatever
            // app handles ACTION_VIEW for that URI.
            case R.id.about_logo:
            case R.id.footer_layout:
                String url = getString(R.string.about_website);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return;
            case R.id.txtAdditionalCopyright:
                // Each legal link passes its own index (1 to 4) to showContentFragment, which
                // chooses the content to show.
                activity.showContentFragment(1);
                return;
            case R.id.txtEula:
                activity.showContentFragment(2);
                return;
            case R.id.txtPrivacyPolicy:
                activity.showContentFragment(3);
                return;
            case R.id.txtTos:
                activity.showContentFragment(4);
                return;
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity field stays null until this runs, and onStart, onClick and onBackClicked
        // all dereference it.
        activity = (MainActivity) getActivity();
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new controller replaces the activity's shared one on every start, so top bar callbacks
        // go to whichever fragment started last.
        activity.topBarController = new TopBarController(getView().findViewById(R.id.topBar));
        TopBarController topBarController = activity.topBarController;
        if (activity.bFromMain) {
            topBarController.setLabelsWithNext(getString(R.string.main), getString(R.string.about), null);
        } else if (activity.bFromEdit) {
            topBarController.setLabelsWithNext(getString(R.string.edit), getString(R.string.about), null);
        } else if (activity.bFromSetup) {
            topBarController.setLabelsWithNext(getString(R.string.setup), getString(R.string.about), null);
        } else if (activity.bFromSave) {
            topBarController.setLabelsWithNext(getString(R.string.save), getString(R.string.about), null);
        }
        topBarController.listener = this;
        // Index 2 corresponds to the null third argument above and is hidden, while index 0 stays
        // visible for back navigation.
        topBarController.getLabel(0).setVisibility(View.VISIBLE);
        topBarController.getLabel(2).setVisibility(View.INVISIBLE);
        topBarController.setBarVisibility(View.VISIBLE);
        if (this.needsRefresh && UserSession.getInstance().loggedIn) {
            onBackClicked();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.txtAdditionalCopyright).setOnClickListener(this);
        view.findViewById(R.id.txtEula).setOnClickListener(this);
        view.findViewById(R.id.txtTos).setOnClickListener(this);
        view.findViewById(R.id.txtPrivacyPolicy).setOnClickListener(this);
        view.findViewById(R.id.about_logo).setOnClickListener(this);
        view.findViewById(R.id.footer_layout).setOnClickListener(this);
        TextView appNameLabel = (TextView) view.findViewById(R.id.txt_appName);
        TextView appVersionLabel = (TextView) view.findViewById(R.id.txt_appVersion);
        TextView appRevisionLabel = (TextView) view.findViewById(R.id.txt_appBuild);
        appNameLabel.setText(getString(R.string.app_name_about));
        appVersionLabel.setText(getString(R.string.version));
        // The build label comes from a literal rather than a resource, so it changes only when
        // this code changes.
        appRevisionLabel.setText("1.0.236");
    }
}
