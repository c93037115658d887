/*
 * Shows the downgrade page of plan management inside the login activity. It reads the user's
 * email, expiration date and plan count limit from its arguments in onCreate, and fills the
 * matching text views once the view exists. It also installs a fresh top bar whose back action
 * returns to the plan management screen. The next action does nothing, and its label is hidden.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class DowngradeFragment extends Fragment implements TopBarController.TopBarListener {
    private String email;
    private String expirationDate;
    private String planCountLimit;

    private LoginActivity activity = null;

    @Override
    public final void onBackClicked() {
        activity.showFragment(new ManagePlanFragment());
    }

    @Override // TopBarListener
    public final void onNextClicked() {
    }

    @Override // android.app.Fragment
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Without arguments, the three fields stay null.
        if (arguments != null) {
            this.email = arguments.getString("mUserEmail");
            this.expirationDate = arguments.getString("mUserExpirationDate");
            this.planCountLimit = arguments.getString("mManagePlanCountLimit");
        }
    }

    @Override // android.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The activity is cached here, so onViewCreated and onBackClicked depend on onCreateView
        // having run first. The cast requires a LoginActivity host.
        activity = (LoginActivity) getActivity();

        return inflater.inflate(R.layout.new_fragment_downgrade, container, false);
    }

    @Override // android.app.Fragment
    public final void onViewCreated(View view, Bundle savedBundle) {
        super.onViewCreated(view, savedBundle);

        // A new controller replaces the activity's shared top bar each time this view is created.
        // Assigning the listener below routes its back clicks to this fragment.
        activity.topBar = new TopBarController(view.findViewById(R.id.topBar));

        TopBarController topBar = activity.topBar;
        topBar.setLabelsWithNext(getString(R.string.manage_plan), getString(R.string.downgrade), null);
        // Label 2 is made invisible; onNextClicked does nothing here.
        topBar.getLabel(2).setVisibility(View.INVISIBLE);
        topBar.listener = this;

        TextView emailView = (TextView) view.findViewById(R.id.txtEmailDowngrade);
        TextView planView = (TextView) view.findViewById(R.id.txtPlanDowngrade);
        TextView currentPlanView = (DVTextView) view.findViewById(R.id.currentPlanDowngradeText);
        DVTextView loggedInAsView = (DVTextView) view.findViewById(R.id.loggedInAsDowngrade);

        emailView.setText(email);
        planView.setText(planCountLimit);
        ((TextView) view.findViewById(R.id.downgradeExpirationDate)).setText(this.expirationDate);
        // Bold is applied on top of each view's current typeface, so its family is kept.
        currentPlanView.setTypeface(currentPlanView.getTypeface(), Typeface.BOLD);
        loggedInAsView.setTypeface(loggedInAsView.getTypeface(), Typeface.BOLD);
    }
}
