/*
 * Collects an email and password, validates them, and signs the user in against the stored account
 * when the device is offline or through ApiService when it is online. onCreateView wires up the
 * activity and the service, and may start a login at once when arguments are present.
 * onViewCreated sets up the top bar, prefills the last email and attaches click handling. Both
 * login paths write the result into MainActivity.currentUser, UserSession and the last-user
 * preference, then either finish the hosting LoginActivity or hand control back to it. The
 * activity's one-shot flags noAccountLogin, noAccountSignUp, savePrefLogin and savePrefSignup
 * decide where the flow ends, and each is cleared once used.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.data.model.DeviceCountResponse;
import com.evsaro.counting.session.SignUpDraft;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import org.json.JSONObject;

public final class LoginFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
	private EditText usernameField;
	private EditText passwordField;
	private ApiService authService;
	private LoginActivity loginActivity;
	/**
	 * Set from the "fromSignup" argument; when true, login() reads the credentials from
	 * MainActivity.currentUser instead of the text fields.
	 */
	private Boolean fromSignup = false;

	/**
	 * Validates the credentials, then takes the offline or the online path; view is the login
	 * button, which the online callback re-enables or disables.
	 */
	private void login(final View view) {
		String username;
		String password;

		if (fromSignup) {
			// Values stored in currentUser are used as they are, so the password is not hashed a
			// second time here.
			username = Preferences.getJsonString(MainActivity.currentUser, "email");
			password = Preferences.getJsonString(MainActivity.currentUser, "password");
		} else {
			username = usernameField.getText().toString();
			// An empty field stays empty so the empty-password check below still fires; otherwise
			// only the MD5 hex digest goes on from here.
			password = passwordField.getText().length() == 0 ? "" : AppUtils.md5Hex(passwordField.getText().toString());
		}
		username = username.replace(" ", "");

		String errorMsg = "";
		// Checks run in order and only the first failure is reported: empty email, then empty
		// password, then email format.
		if (username.isEmpty()) {
			errorMsg = getString(R.string.error_login_1);
		} else if (password.isEmpty()) {
			errorMsg = getString(R.string.error_login_2);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
			errorMsg = getString(R.string.error_login_3);
		}

		if (!errorMsg.isEmpty()) {
			DialogHelper.showDialog(this.getActivity(), getString(R.string.error_login_4), errorMsg, true);
		} else if (!AppUtils.isNetworkAvailable(loginActivity)) {
			// Offline: check the credentials against the locally stored account
			switch (Preferences.checkAccount(loginActivity, username, password)) {
				// checkAccount results 1 and 2 only show a dialog; every other value falls through
				// to the default branch and counts as a successful local login.
				case 1:
					DialogHelper.showDialog(loginActivity, getString(R.string.no_internet_connection_message1), getString(R.string.no_internet_connection_message2), true);
					break;
				case 2:
					DialogHelper.showDialog(loginActivity, getString(R.string.error_login_4), getString(R.string.error_login_5), true);
					break;
				default:

					Preferences.putJson(MainActivity.currentUser, "isLoggedIn", true);
					// The flag is written into currentUser first so the session reloaded from
					// preferences sees the user as logged in; the subscription is then forced
					// active.
					UserSession.getInstance().loadFromPreferences();
					UserSession.getInstance().subscription.active = true;
					SignUpDraft.getInstance().clear();

					// Remembered so onViewCreated can prefill this email next time.
					Preferences.putString(getActivity(), "__PREFS_LAST_LOGGED_IN_USER__", Preferences.getJsonString(MainActivity.currentUser, "email"));
					Preferences.saveAccount(loginActivity, MainActivity.currentUser);

					// Only the first flag that is set is cleared and acted on; with none set, the
					// activity switches to the sign-in screen instead of finishing.
					if (loginActivity.noAccountLogin) {
						loginActivity.noAccountLogin = false;
						getActivity().finish();
					} else if (loginActivity.noAccountSignUp) {
						loginActivity.noAccountSignUp = false;
						getActivity().finish();
					} else if (loginActivity.savePrefLogin) {
						loginActivity.savePrefLogin = false;
						getActivity().finish();
					} else if (loginActivity.savePrefSignup) {
						loginActivity.savePrefSignup = false;
						getActivity().finish();
					} else {
						loginActivity.showSignInFragment();
					}
					break;
			}
		} else {
			RequestWrapper wrapper = authService.createLoginRequest(username, password);

			// Progress stays on screen when the server accepts the login; only the error branches
			// below dismiss it here, while the success branch hands over to syncAccountStatus.
			AppUtils.showProgress(getActivity(), getString(R.string.login), getString(R.string.please_wait));
			final String loginEmail = username;
			authService.execute(wrapper, (result, error) -> {
				// findViewById on the button itself returns the button when its id matches, so
				// this re-enables it whatever the outcome.
				view.findViewById(R.id.btnLogin).setEnabled(true);

				if (error == null) {

					DeviceCountResponse response = (DeviceCountResponse) result;
					// A response can arrive without a transport error and still carry HasError;
					// its Error text is then shown as is.
					if (!response.HasError) {

						view.setEnabled(false);
						// The previous user object is replaced, not merged, so only the keys
						// written below survive; expirationDate and bufferDays start at 0.
						MainActivity.currentUser = new JSONObject();
						Preferences.putJson(MainActivity.currentUser, "sessionId", response.Value);
						Preferences.putJson(MainActivity.currentUser, "email", loginEmail);
						Preferences.putJson(MainActivity.currentUser, "password", password);
						Preferences.putJson(MainActivity.currentUser, "expirationDate", 0);
						Preferences.putJson(MainActivity.currentUser, "bufferDays", 0);
						Preferences.putJson(MainActivity.currentUser, "isLoggedIn", true);
						MainActivity.manualMode = true;

						UserSession.getInstance().sessionId = response.Value;
						UserSession.getInstance().email = loginEmail;
						UserSession.getInstance().password = password;
						UserSession.getInstance().loggedIn = true;
						UserSession.getInstance().subscription.active = true;
						SignUpDraft.getInstance().clear();

						// Save the last login data for a specified user
						Preferences.putString(getActivity(), "__PREFS_LAST_LOGGED_IN_USER__", loginEmail);

						loginActivity.syncAccountStatus();

					} else {
						DialogHelper.showDialog(getActivity(), getString(R.string.error_login_4), response.Error, true);
						AppUtils.dismissProgress();
					}
				} else {
					// Connectivity is checked again so a dropped connection gets the no-internet
					// message instead of the raw error text.
					if (!AppUtils.isNetworkAvailable(loginActivity)) {
						DialogHelper.showDialog(getActivity(), getString(R.string.no_internet_connection_message1), getString(R.string.no_internet_connection_message2), true);
					} else {
						DialogHelper.showDialog(getActivity(), getString(R.string.error_login_4), error.getMessage(), true);
					}
					AppUtils.dismissProgress();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any branch so it does not stay over the next fragment.
		AppUtils.hideKeyboard(v);
		switch (v.getId()) {

			case R.id.btnLogin:
				login(v);
				break;
			case R.id.textViewNewAccount:
				loginActivity.showFragment(SignUpFragment.newInstance(getString(R.string.login)));
				break;
			case R.id.textViewLostPassword:
				loginActivity.showFragment(new RecoverPasswordFragment());
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		loginActivity = (LoginActivity) getActivity();
		authService = new ApiService(getActivity());

		View view = inflater.inflate(R.layout.new_fragment_login, container, false);
		// Any arguments bundle starts a login at once, before onViewCreated has run, using the
		// button from the freshly inflated layout.
		if (getArguments() != null) {
			TextView tvLlogin = (TextView) view.findViewById(R.id.btnLogin);
			fromSignup = getArguments().getBoolean("fromSignup", false);
			login(tvLlogin);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loginActivity.topBar = new TopBarController(view.findViewById(R.id.topBar));
		TopBarController topBar = loginActivity.topBar;

		// The default back label points to the plan screen; the two flags below replace it because
		// back then finishes the activity instead.
		topBar.setLabelsWithNext(getString(R.string.select_plan), getString(R.string.title_activity_login), null);
		topBar.getLabel(2).setVisibility(View.INVISIBLE);
		topBar.listener = this;

		if (loginActivity.noAccountLogin) {
			topBar.setLabelsWithNext(getString(R.string.edit), getString(R.string.title_activity_login), null);
		} else if (loginActivity.savePrefLogin) {
			topBar.setLabelsWithNext(getString(R.string.save_options), getString(R.string.title_activity_login), null);
		}

		usernameField = (EditText) view.findViewById(R.id.editTextUsername);
		passwordField = (EditText) view.findViewById(R.id.editTextPassword);

		// Get the last logged in
		String lastUserLoggedIn = Preferences.getString(loginActivity, "__PREFS_LAST_LOGGED_IN_USER__", "");
		// With a remembered email, focus skips to the password field; SHOW_IMPLICIT asks for the
		// keyboard without forcing it.
		if (!lastUserLoggedIn.isEmpty()) {
			usernameField.setText(lastUserLoggedIn);
			passwordField.requestFocus();

			InputMethodManager imm = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);

		} else {
			usernameField.requestFocus();
			InputMethodManager imm = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
		}
		topBar.setBarVisibility(View.VISIBLE);

		int[] touchableViews = {R.id.btnLogin, R.id.textViewNewAccount, R.id.textViewLostPassword};
		for (int touchableView : touchableViews)
			view.findViewById(touchableView).setOnClickListener(this);
	}

	@Override
	public void onBackClicked() {
		AppUtils.hideKeyboard(getView());

		// A returnClass of 5 or 6 is reset to 0 and always leads to the subscribe screen, taking
		// priority over the one-shot flags.
		if (loginActivity.returnClass == 5 || loginActivity.returnClass == 6) {

			loginActivity.returnClass = 0;
			loginActivity.showFragment(new SubscribeFragment());
		} else {
			// Same flag order as a successful offline login, except that noAccountSignUp is not
			// checked here.
			if (loginActivity.noAccountLogin) {
				loginActivity.noAccountLogin = false;
				loginActivity.finish();
			} else if (loginActivity.savePrefLogin) {
				loginActivity.savePrefLogin = false;
				loginActivity.finish();
			} else if (loginActivity.savePrefSignup) {
				loginActivity.savePrefSignup = false;
				loginActivity.finish();
			} else {
				loginActivity.showFragment(new SubscribeFragment());
			}
		}
	}

	@Override
	public void onNextClicked() {
	}

}
