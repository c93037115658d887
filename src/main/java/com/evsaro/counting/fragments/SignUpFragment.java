/*
 * Collects sign-up details, checks them locally and registers the account through ApiService, then
 * stores the new user and hands off to the host LoginActivity. Whenever the user leaves for
 * another screen, the field values are copied into the shared SignUpDraft, and onViewCreated
 * copies non-empty draft values back, so a trip to the terms, privacy or login screens keeps what
 * was typed. The fromPage argument read in onCreate labels the back side of the top bar and helps
 * decide where back goes. onCreateView must run before the click and top bar callbacks, because it
 * sets the activity and the ApiService they use.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.RegisterUserRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.DeviceCountResponse;
import com.evsaro.counting.session.SignUpDraft;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import org.json.JSONObject;

public final class SignUpFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
    private LoginActivity activity;
    private ApiService apiService;
    private EditText confirmPasswordField;
    /**
     * Kept as a field rather than a local because the asynchronous result callback reads the
     * space-stripped address after submitSignUp has returned.
     */
    private String email;
    private EditText emailField;
    private String fromPage;
    private EditText passwordField;
    private EditText phoneField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText companyField;
    private EditText addressField;
    private CheckBox tosCheckBox;

    /**
     * Passing the origin through arguments lets it survive fragment recreation; onCreate reads it
     * back under the same key.
     */
    public static SignUpFragment newInstance(String fromPage) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString("fromPage", fromPage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Validates every field into one combined error text and sends the request only when that text
     * is empty. Connectivity is checked first, so an offline user sees only the network dialog and
     * no validation errors.
     */
    private void submitSignUp() {
        this.email = this.emailField.getText().toString();
        String password = this.passwordField.getText().toString();
        String confirmPassword = this.confirmPasswordField.getText().toString();
        String firstName = this.firstNameField.getText().toString();
        String lastName = this.lastNameField.getText().toString();
        String phoneNumber = this.phoneField.getText().toString();
        if(!AppUtils.isNetworkAvailable(this.activity)) {
            DialogHelper.showDialog(this.activity, this.getString(R.string.no_internet_connection_message1), this.getString(R.string.no_internet_connection_message2), true);
            return;
        }

        this.email = this.email.replace(" ", "");
        // The checks do not exclude each other. An empty email collects errors 1, 2 and 3, because
        // it is empty, shorter than 6 characters and fails the pattern.
        String errors = this.email.isEmpty() ? "" + this.getString(R.string.signup_error_1) : "";
        if(this.email.length() < 6) {
            errors += this.getString(R.string.signup_error_2);
        }

        if(!Patterns.EMAIL_ADDRESS.matcher(this.email).matches()) {
            errors += this.getString(R.string.signup_error_3);
        }

        if(password.isEmpty()) {
            errors += this.getString(R.string.signup_error_4);
        }

        // A password of "abc" adds only error 5, while an empty password adds both 4 and 5.
        if(password.length() < 6) {
            errors += this.getString(R.string.signup_error_5);
        }

        if(confirmPassword.isEmpty()) {
            errors += this.getString(R.string.signup_error_6);
        }

        // The comparison is exact with no trimming, so a trailing space in only one field counts
        // as a mismatch.
        if(!confirmPassword.equals(password)) {
            errors += this.getString(R.string.signup_error_7);
        }

        if(!this.tosCheckBox.isChecked()) {
            errors += this.getString(R.string.signup_error_8);
        }

        if(errors.length() > 0) {
            DialogHelper.showDialog(this.getActivity(), this.getString(R.string.signup_error_9), errors, true);
            return;
        }

        // Only this hex digest goes into the request and the stored account; the plain password is
        // not passed beyond this method.
        final String passwordHash = AppUtils.md5Hex(password);
        final String address = this.addressField.getText().toString();
        // The progress dialog opened here is dismissed inside the callback on the rejection and
        // transport-failure paths.
        AppUtils.showProgress(this.getActivity(), this.getString(R.string.signup_status), this.getString(R.string.please_wait));
        final String companyName = this.companyField.getText().toString();
        // Besides the form values, the request carries the ApiService's appInfo and deviceInfo.
        RequestWrapper request = new RequestWrapper(new RegisterUserRequest(this.email, passwordHash, firstName, lastName, phoneNumber, companyName, address, this.apiService.appInfo, this.apiService.deviceInfo));
        AppUtils.hideKeyboard(this.getView());
        this.apiService.execute(request, new ResultCallback() {
            @Override
            public final void onResult(final BaseResponse response, final Throwable error) {
                // A null error means a response arrived, but the server may still report a failure
                // through HasError.
                if(error == null) {
                    // The cast requires the API to answer this request with a DeviceCountResponse.
                    DeviceCountResponse result = (DeviceCountResponse) response;
                    if(!result.HasError) {
                        try {
                            JSONObject user = new JSONObject();
                            // The returned Value is stored as sessionId. The expirationDate of 0
                            // and maxCount of 10 are fixed values written with every new account.
                            user.put("sessionId", result.Value);
                            user.put("email", SignUpFragment.this.email);
                            user.put("password", passwordHash);
                            user.put("firstName", firstName);
                            user.put("lastName", lastName);
                            user.put("companyName", companyName);
                            user.put("phoneNumber", phoneNumber);
                            user.put("expirationDate", 0L);
                            user.put("address", address);
                            user.put("maxCount", 10);
                            user.put("isLoggedIn", true);
                            // The account is set in memory and saved to preferences before the
                            // session reload below reads it back.
                            MainActivity.currentUser = user;
                            Preferences.saveAccount(SignUpFragment.this.activity, user);
                        }

                        catch(Exception e) {
                            e.printStackTrace();
                        }

                        // Order matters here: the session is reloaded from the account just saved,
                        // then its subscription is marked active, and only then does
                        // syncAccountStatus run.
                        UserSession.loadFromPreferences();
                        UserSession.getInstance().subscription.active = true;
                        // Records the space-stripped email under the last logged-in user key.
                        Preferences.putString(SignUpFragment.this.getActivity(), "__PREFS_LAST_LOGGED_IN_USER__", SignUpFragment.this.email);
                        SignUpFragment.this.activity.syncAccountStatus();
                    }

                    else {
                        // A rejection from the server shows the server's own Error text.
                        AppUtils.dismissProgress();
                        DialogHelper.showDialog(SignUpFragment.this.getActivity(), SignUpFragment.this.getString(R.string.signup_failed), result.Error, true);
                    }

                    return;
                }

                // On a transport failure, connectivity is checked again to tell an offline device
                // apart from a server problem; both paths then close the progress dialog.
                if(!AppUtils.isNetworkAvailable(SignUpFragment.this.activity)) {
                    DialogHelper.showDialog(SignUpFragment.this.getActivity(), SignUpFragment.this.getString(R.string.no_internet_connection_message1), SignUpFragment.this.getString(R.string.no_internet_connection_message2), true);
                }

                else {
                    DialogHelper.showDialog(SignUpFragment.this.activity, SignUpFragment.this.getString(R.string.error), SignUpFragment.this.getString(R.string.signup_error_10), true);
                }

                AppUtils.dismissProgress();
            }
        });
    }

    /**
     * Copies every field except the two password fields and the terms checkbox into the shared
     * draft, so those three must be filled in again after returning.
     */
    private void saveDraft() {
        SignUpDraft.getInstance().lastName = this.lastNameField.getText().toString();
        SignUpDraft.getInstance().firstName = this.firstNameField.getText().toString();
        SignUpDraft.getInstance().email = this.emailField.getText().toString();
        SignUpDraft.getInstance().companyName = this.companyField.getText().toString();
        SignUpDraft.getInstance().phoneNumber = this.phoneField.getText().toString();
        SignUpDraft.getInstance().address = this.addressField.getText().toString();
    }

    @Override
    public void onBackClicked() {
        // The draft is saved before any navigation so the entries survive leaving this screen.
        this.saveDraft();
        AppUtils.hideKeyboard(this.getView());
        // When noAccountSignUp or savePrefSignup is set, that flag is reset before the activity
        // finishes, so a later sign-up does not inherit it.
        if(this.activity.noAccountSignUp) {
            this.activity.noAccountSignUp = false;
            this.activity.finish();
        }

        else if(this.activity.savePrefSignup) {
            this.activity.savePrefSignup = false;
            this.activity.finish();
        }

        else {
            // Otherwise a returnClass of 6 is reset to 0 and leads to the subscribe screen, as
            // does a fromPage equal to the select plan string; any other origin goes to the login
            // screen.
            if(this.activity.returnClass == 6) {
                this.activity.returnClass = 0;
                this.activity.showFragment(new SubscribeFragment());
            }

            else if(this.fromPage.compareTo(this.getString(R.string.select_plan)) == 0) {
                this.activity.showFragment(new SubscribeFragment());
            }

            else {
                this.activity.showFragment(new LoginFragment());
            }
        }
    }

    @Override
    public void onNextClicked() {
        this.submitSignUp();
    }

    @Override
    public void onClick(View view) {
        TermsOfServiceFragment termsFragment;
        PrivacyPolicyFragment privacyFragment;
        // The keyboard is hidden on every click, including clicks on ids that no branch below
        // handles.
        AppUtils.hideKeyboard(this.getView());
        int id = view.getId();
        if(id == R.id.termsOfServiceTextView) {
            this.saveDraft();
            // The sign-up title and the original fromPage are forwarded so the terms screen can
            // label its way back.
            termsFragment = (TermsOfServiceFragment) TermsOfServiceFragment.newInstance(this.getString(R.string.signUp_title), this.fromPage);
            this.activity.showFragment(termsFragment);
            return;
        }

        if(id == R.id.privacyPolicyTextView) {
            this.saveDraft();
            privacyFragment = (PrivacyPolicyFragment) PrivacyPolicyFragment.newInstance(this.getString(R.string.signUp_title), this.fromPage);
            this.activity.showFragment(privacyFragment);
            return;
        }

        if(id == R.id.signInBtn) {
            this.saveDraft();
            this.activity.showFragment(new LoginFragment());
            return;
        }

        // The draft is cleared as soon as submitSignUp returns. That happens before the server
        // answers, and also when validation fails.
        if(id == R.id.btnSignUp) {
            this.submitSignUp();
            SignUpDraft.getInstance().clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if(args != null) {
            this.fromPage = args.getString("fromPage");
        }

        // Keeps the soft keyboard hidden when the screen opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (LoginActivity)this.getActivity();
        // A new ApiService is created each time the view is created.
        this.apiService = new ApiService(this.getActivity());
        return inflater.inflate(R.layout.new_fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            this.activity.topBar = new TopBarController(view.findViewById(R.id.topBar));
            TopBarController topBar = this.activity.topBar;
            topBar.getLabel(2).setVisibility(View.VISIBLE);
            // Labels can be set up to three times, and each later call overrides the earlier ones,
            // so noAccountSignUp or savePrefSignup takes precedence over returnClass 6, which
            // takes precedence over fromPage.
            topBar.setLabelsWithNext(this.fromPage, this.getString(R.string.signUp_title), this.getString(R.string.done));
            if(this.activity.returnClass == 6) {
                topBar.setLabelsWithNext(this.getString(R.string.select_plan), this.getString(R.string.signUp_title), this.getString(R.string.done));
            }

            if(this.activity.noAccountSignUp) {
                topBar.setLabelsWithNext(this.getString(R.string.edit), this.getString(R.string.signUp_title), this.getString(R.string.done));
            }
            else if(this.activity.savePrefSignup) {
                topBar.setLabelsWithNext(this.getString(R.string.save_options), this.getString(R.string.signUp_title), this.getString(R.string.done));
            }

            int[] buttonIds = new int[]{R.id.termsOfServiceTextView, R.id.privacyPolicyTextView, R.id.signInBtn, R.id.btnSignUp};
            int i;
            for(i = 0; i < buttonIds.length; ++i) {
                view.findViewById(buttonIds[i]).setOnClickListener(this);
            }

            // Clears all compound drawables from the next label so only the done text shows.
            topBar.getLabel(2).setCompoundDrawables(null, null, null, null);
            topBar.listener = this;
            this.emailField = (EditText) view.findViewById(R.id.editTextEmail);
            this.firstNameField = (EditText) view.findViewById(R.id.editTextFirstName);
            this.lastNameField = (EditText) view.findViewById(R.id.editTextLastName);
            this.companyField = (EditText) view.findViewById(R.id.editTextCompanyName);
            this.phoneField = (EditText) view.findViewById(R.id.editTextPhoneNumber);
            this.passwordField = (EditText) view.findViewById(R.id.editTextPassword);
            this.confirmPasswordField = (EditText) view.findViewById(R.id.editTextConfirmPassword);
            this.addressField = (EditText) view.findViewById(R.id.editTextAddress);
            this.tosCheckBox = (CheckBox) view.findViewById(R.id.checkboxTOS);
            // Swallows the Enter key once the address already has three lines.
            this.addressField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && ((EditText)v).getLineCount() >= 3;
                }
            });
            // Only non-null, non-empty draft values are restored, so an empty draft leaves the
            // layout's own defaults in place.
            if(SignUpDraft.getInstance().firstName != null) {
                if(!SignUpDraft.getInstance().firstName.isEmpty()) {
                    this.firstNameField.setText(SignUpDraft.getInstance().firstName);
                }
            }

            if(SignUpDraft.getInstance().lastName != null) {
                if(!SignUpDraft.getInstance().lastName.isEmpty()) {
                    this.lastNameField.setText(SignUpDraft.getInstance().lastName);
                }
            }

            if(SignUpDraft.getInstance().companyName != null) {
                if(!SignUpDraft.getInstance().companyName.isEmpty()) {
                    this.companyField.setText(SignUpDraft.getInstance().companyName);
                }
            }

            if(SignUpDraft.getInstance().email != null) {
                if(!SignUpDraft.getInstance().email.isEmpty()) {
                    this.emailField.setText(SignUpDraft.getInstance().email);
                }
            }

            if(SignUpDraft.getInstance().phoneNumber != null) {
                if(!SignUpDraft.getInstance().phoneNumber.isEmpty()) {
                    this.phoneField.setText(SignUpDraft.getInstance().phoneNumber);
                }
            }

            // The address is restored last, and these early returns only skip it when it is
            // absent.
            if(SignUpDraft.getInstance().address == null) {
                return;
            }

            if(SignUpDraft.getInstance().address.isEmpty()) {
                return;
            }

            this.addressField.setText(SignUpDraft.getInstance().address);
        }

        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
