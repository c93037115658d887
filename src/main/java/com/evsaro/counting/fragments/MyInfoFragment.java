/*
 * Shows the signed-in user's email and name, links to the contact-info and change-password
 * screens, and returns to AccountInfoFragment on back. The top bar is rebuilt on LoginActivity for
 * this screen. User details are filled through LoginActivity.populateUserInfo only when
 * UserSession holds an email.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class MyInfoFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
	private LoginActivity loginActivity = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txtContactInfo:
				loginActivity.showFragment(new ContactInfoFragment());
				break;
			case R.id.txtChangePassword:
				loginActivity.showFragment(new ChangePasswordFragment());
				break;
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loginActivity = (LoginActivity) getActivity();
		return inflater.inflate(R.layout.new_fragment_myinfo, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Any exception here is printed and swallowed, so a failure before the loop leaves both
		// entries without click handling.
		try {
			super.onViewCreated(view, savedInstanceState);

			loginActivity.topBar = new TopBarController(view.findViewById(R.id.topBar));
			TopBarController topBar = loginActivity.topBar;
			topBar.setLabelsWithNext(getString(R.string.account), getString(R.string.edit_profile), null);
			topBar.getLabel(2).setVisibility(View.INVISIBLE);
			topBar.listener = this;

			// Looked up in the activity's view hierarchy, not in the view passed to this method.
			TextView emailView = (TextView) loginActivity.
					findViewById(R.id.myInfoEmailText);
			TextView nameView = (TextView) loginActivity.
					findViewById(R.id.myInfoFirstAndLastName);

			// Without a session email, the name line is hidden and the email view keeps what the
			// layout defines.
			if (UserSession.getInstance().email != null && !UserSession.getInstance().email.isEmpty()) {
				LoginActivity.populateUserInfo(emailView, nameView);
			}
			else {
				nameView.setVisibility(View.GONE);
			}

			int[] touchableViews = {R.id.txtContactInfo, R.id.txtChangePassword};
			for (int touchableView : touchableViews)
				view.findViewById(touchableView).setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackClicked() {
		loginActivity.showFragment(new AccountInfoFragment());
	}

	@Override
	public void onNextClicked() {

	}
}
