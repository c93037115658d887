/*
 * Shows the privacy page from the app's assets inside LoginActivity, under a top bar whose left
 * label is the screen the user came from. newInstance packs fromPage and latestLeftPage into the
 * arguments, and onCreate reads them. onCreateView then takes the host and onViewCreated builds
 * the bar, so the fields are set before any tap arrives. Back rebuilds the checkout or sign-up
 * screen and hands latestLeftPage (plus, for checkout, the activity's finishAfterExceed) to its
 * newInstance. Next and clicks do nothing.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class PrivacyPolicyFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {

    /**
     * Set in onCreateView; null until then.
     */
    private LoginActivity activity = null;

    /**
     * Serves both as the left label and as the key Back matches against the checkout and sign-up
     * titles.
     */
    private String fromPage;

    /**
     * Not used here except to be handed to the screen Back recreates.
     */
    private String latestLeftPage;

    /**
     * The public no-argument constructor lets the framework recreate the fragment; the values then
     * come back from the arguments.
     */
    public PrivacyPolicyFragment() {

    }

    /**
     * The two values travel as fragment arguments so that onCreate can read them back after the
     * fragment is recreated.
     */
    public static Fragment newInstance(String fromPage, String latestLeftPage) {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();

        Bundle args = new Bundle();
        args.putString("fromPage", fromPage);
        args.putString("latestLeftPage", latestLeftPage);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onBackClicked() {
        // fromPage must equal one of these localized strings exactly, or Back does nothing. It is
        // only set when arguments exist, so create this fragment through newInstance.
        if (fromPage.equals(getString(R.string.checkout))) {
            activity.showFragment(CheckoutFragment.newInstance(latestLeftPage, activity.finishAfterExceed));
        }
        else if (fromPage.equals(getString(R.string.signUp_title))) {
            activity.showFragment(SignUpFragment.newInstance(latestLeftPage));
        }
    }

    /**
     * Nothing to do: the bar is given no next label.
     */
    @Override
    public void onNextClicked() {
    }

    @Override
    public void onClick(final View view) {

        // No view id is handled, so every click is ignored.
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getArguments();
        // Without arguments both fields stay null.
        if (args != null) {
            this.fromPage = args.getString("fromPage");
            this.latestLeftPage = args.getString("latestLeftPage");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The host must be a LoginActivity. The field is set here, before onViewCreated reads it.
        activity = (LoginActivity) this.getActivity();

        return inflater.inflate(R.layout.fragment_terms_of_service, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new controller replaces the activity's bar each time this view is created.
        activity.topBar = new TopBarController(view.findViewById(R.id.topBar));

        // The page we came from becomes the left label, so it also names where Back leads.
        activity.topBar.setLabelsWithNext(this.fromPage, this.getString(R.string.privacy_policy), null);

        // The third label is hidden but keeps its space. The two visible labels share the bar's
        // width by weight (0.6 and 0.35), because their width is 0.
        activity.topBar.getLabel(2).setVisibility(View.INVISIBLE);
        activity.topBar.getLabel(1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
        activity.topBar.getLabel(0).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.35f));

        // Back taps reach onBackClicked from here on.
        activity.topBar.listener = this;

        final WebView browser = (WebView) view.findViewById(R.id.webViewTOS);
        // Loads the privacy page bundled in the app's assets.
        browser.loadUrl("file:///android_asset/privacy.html");
    }

}
