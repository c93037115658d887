/*
 * Lets a logged-in user change their password from within LoginActivity. The save button checks
 * the network, validates three fields locally, then sends MD5 hex hashes of the old and new
 * passwords with the stored sessionId through the activity's apiService. On success the new hash
 * is written to the account JSON and the session, the account is saved, and the my-info screen is
 * shown. Back also returns there, hiding the keyboard first.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.ChangePasswordRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;
import com.evsaro.counting.widget.TopBarController;

public final class ChangePasswordFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {


	/**
	 * Assigned in onCreateView and used by every click and callback.
	 */
	private LoginActivity activity = null;

	@Override
	public final void onBackClicked() {
		// The fragment's root view is passed so the keyboard tied to it is hidden.
		final View currentFocus = getView();
		AppUtils.hideKeyboard(currentFocus);
		activity.showMyInfoFragment();
	}


	@Override
	public final void onNextClicked() {}


	@Override
	public final void onClick(View view) {

		// The keyboard is hidden before any button handling.
		AppUtils.hideKeyboard(view);
		switch (view.getId()) {

			case R.id.btnSave:
				if (!AppUtils.isNetworkAvailable(activity)) {
					DialogHelper.showDialog(getActivity(), getString(R.string.no_internet_connection_message1),
							getString(R.string.no_internet_connection_message2), false);
				}
				else {
					// Fields are looked up through the activity rather than the fragment view, so
					// they must be in the activity's current hierarchy.
					final EditText oldPasswordView = (EditText) activity.findViewById(R.id.oldPasswordTextView);
					final EditText newPasswordView = (EditText) activity.findViewById(R.id.newPasswordTextView);
					final EditText confirmPasswordView = (EditText) activity.findViewById(R.id.confirmPasswordTextView);
					final String oldPassword = oldPasswordView.getText().toString();
					final String newPassword = newPasswordView.getText().toString();
					final String confirmPassword = confirmPasswordView.getText().toString();
					if (!AppUtils.isNetworkAvailable(activity)) {
						DialogHelper.showDialog(getActivity(), getString(R.string.no_internet_connection_message1),
								getString(R.string.no_internet_connection_message2), false);
					}
					else {
						String err;
						// The first failing rule wins: for example new and confirm both "abc12"
						// stop at the length rule (5 < 6) even though they match; old equal to new
						// is checked last.
						if (oldPassword.isEmpty()) err = getString(R.string.error_change_password_1);
						else if (newPassword.isEmpty()) err = getString(R.string.error_change_password_2);
						else if (confirmPassword.isEmpty()) err = getString(R.string.error_change_password_3);
						else if (newPassword.length() < 6) err = getString(R.string.error_change_password_4);
						else if (confirmPassword.length() < 6) err = getString(R.string.error_change_password_4);
						else if (!confirmPassword.equals(newPassword))
							err = getString(R.string.error_change_password_5);
						else if (oldPassword.equals(newPassword)) err = getString(R.string.error_change_password_6);
						else err = "";
						if (err.length() > 0) DialogHelper.showDialog(getActivity(), getString(R.string.change_password), err, true);
						else {
							// Save Changes
							final String sessionId = Preferences.getJsonString(MainActivity.currentUser, "sessionId");
							// Both passwords are hashed before sending, and the stored password is
							// kept in the same hashed form.
							final String oldPasswordHashed = AppUtils.md5Hex(oldPassword);
							final String newPasswordHashed = AppUtils.md5Hex(newPassword);

							final RequestWrapper wrapper = new RequestWrapper(new ChangePasswordRequest(sessionId, oldPasswordHashed,
									newPasswordHashed));
							// The progress dialog shown here is dismissed first in the callback
							// for every outcome.
							AppUtils.showProgress(getActivity(), getString(R.string.change_password), getString(R.string.please_wait));
							activity.apiService.execute(wrapper, new ResultCallback() {
								@Override
								public void onResult(final BaseResponse result, final Throwable exception) {
									AppUtils.dismissProgress();
									if (exception == null) {
										// A response can arrive without an exception yet carry
										// HasError; the server's Error text is preferred, with a
										// generic message when it is null or empty.
										if (!result.HasError) {
											// Stored JSON, live session and saved account are
											// updated in that order before the success dialog.
											Preferences.putJson(MainActivity.currentUser, "password", newPasswordHashed);
											UserSession.getInstance().password = newPasswordHashed;
											Preferences.saveAccount(activity, MainActivity.currentUser);
											DialogHelper.showDialog(getActivity(), getString(R.string.change_password),
													getString(R.string.change_password_success), false);
											activity.showMyInfoFragment();
										}
										else {
											if (result.Error != null && !result.Error.equals("")) {
												DialogHelper.showDialog(getActivity(), getString(R.string.change_password), result
														.Error, true);
											}
											else {
												DialogHelper.showDialog(getActivity(), getString(R.string.change_password),
														getString(R.string.error_change_password_7), true);
											}
										}
									}
									else if (!AppUtils.isNetworkAvailable(activity)) {
										DialogHelper.showDialog(getActivity(), getString(R.string.change_password), getString(R
												.string.no_internet_connection_message2), false);
									}
									else {
										DialogHelper.showDialog(getActivity(), getString(R.string.change_password),
												getString(R.string.error_change_password_7), true);
									}
								}
							});
						}
					}
				}
				break;
		}


	}


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the fragment to be hosted by LoginActivity.
		activity = (LoginActivity) getActivity();
		return inflater.inflate(R.layout.new_fragment_changepassword, container, false);
	}


	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.topBar = new TopBarController(view.findViewById(R.id.topBar));
		TopBarController topBar = activity.topBar;
		// The back label names the edit-profile screen, though onBackClicked returns to my-info.
		topBar.setLabelsWithNext(getString(R.string.edit_profile), getString(R.string.change_password), null);
		topBar.getLabel(2).setVisibility(View.INVISIBLE);
		topBar.listener = this;
		// Only the save button gets this fragment as click listener.
		final int[] viewItemIds = {R.id.btnSave};
		for (int viewId : viewItemIds) {
			final View viewItem = view.findViewById(viewId);
			viewItem.setOnClickListener(this);
		}
	}
}
