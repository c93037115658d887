/*
 * Screen for requesting a password reset by email inside a LoginActivity host. onCreateView stores
 * the host and builds an ApiService, then onViewCreated wires the top bar and send button and
 * prefills the email field, so both must have run before onClick or onBackClicked fire. Sending
 * checks the field, shows a progress indicator, submits a RecoverPasswordRequest and reports the
 * outcome in a dialog. A successful request and the back button both swap back to LoginFragment.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.RecoverPasswordRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class RecoverPasswordFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {

    public RecoverPasswordFragment() {
    }

    /**
     * Host activity, cast in onCreateView; it is null until then and is used for progress, network
     * checks and fragment switching.
     */
    private LoginActivity activity = null;

    private ApiService apiService;

    private EditText emailField;

    @Override
    public void onBackClicked() {
        AppUtils.hideKeyboard(getView());
        activity.showFragment(new LoginFragment());
    }

    @Override
    public void onNextClicked() {
    }

    @Override
    public void onClick(final View view) {

        // The keyboard is dismissed on every click, before the id is checked, so it never covers
        // the dialog or progress shown next.
        final InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        switch (view.getId()) {
            case R.id.btnSendEmail:
                // Only an exactly empty string is rejected; text made only of spaces goes on to
                // the request.
                if (this.emailField.getText().toString().equals("")) {
                    DialogHelper.showDialog(this.getActivity(), this.getString(R.string.recover_password_title), this.getString(R.string.recover_password_error_1), true);
                } else {
                    // This progress indicator stays up until the callback calls dismissProgress,
                    // which it does on every outcome.
                    AppUtils.showProgress(activity, this.getString(R.string.reset_password), this.getString(R.string.please_wait));
                    String email = emailField.getText().toString();
                    RequestWrapper request = new RequestWrapper(new RecoverPasswordRequest(email));
                    apiService.execute(request, new ResultCallback() {
                        @Override
                        public void onResult(BaseResponse response, Throwable error) {
                            AppUtils.dismissProgress();

                            // A non-null error means the call itself failed and response is not
                            // read; otherwise the server's HasError flag decides.
                            if (error == null) {
                                if (!response.HasError) {
                                    DialogHelper.showDialog(getActivity(), getString(R.string.recover_password_thank_you), getString(R.string.recover_password_success), false);
                                    activity.showFragment(new LoginFragment());
                                } else {
                                    // Server-side failure: its Error text is shown as the message,
                                    // with an empty title.
                                    DialogHelper.showDialog(getActivity(), "", response.Error, true);
                                }
                            } else {
                                // Connectivity is checked only now, after a failure, to choose
                                // between the no-internet message and the generic request error.
                                if (!AppUtils.isNetworkAvailable(activity)) {
                                    DialogHelper.showDialog(getActivity(), getString(R.string.no_internet_connection_message1), getString(R.string.no_internet_connection_message2), true);
                                } else {
                                    DialogHelper.showDialog(getActivity(), getString(R.string.reset_password), getString(R.string.error_request), true);
                                }
                            }
                        }
                    });

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window starts with the keyboard hidden; onViewCreated asks for it again only when no
        // email can be prefilled.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The cast requires the host to be a LoginActivity; any other host throws
        // ClassCastException here.
        activity = (LoginActivity) this.getActivity();
        apiService = new ApiService(activity);
        View view = inflater.inflate(R.layout.new_fragment_recoverpassword, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.topBar = new TopBarController(view.findViewById(R.id.topBar));

        activity.topBar.setLabelsWithNext(this.getString(R.string.login), this.getString(R.string.recover_password_title), null);
        // Label 2 is hidden and onNextClicked is empty, so only the back action and title remain
        // on this screen.
        activity.topBar.getLabel(2).setVisibility(View.INVISIBLE);
        // Registers this fragment so top-bar taps arrive at onBackClicked and onNextClicked.
        activity.topBar.listener = this;

        // Set event handlers
        final int[] clickables = new int[]{R.id.btnSendEmail};
        // Each id listed here routes to onClick; a new id also needs a case there, or its click
        // only hides the keyboard.
        for (int c = 0; c <= clickables.length - 1; c++) {
            view.findViewById(clickables[c]).setOnClickListener(this);
        }

        this.emailField = ((EditText) view.findViewById(R.id.editTextEmail));

        // Defaults to empty, so a missing key and a blank stored value both take the
        // focus-and-keyboard branch.
        final String lastLoggedInUser = Preferences.getString(activity, "__PREFS_LAST_LOGGED_IN_USER__", "");

        if (!lastLoggedInUser.isEmpty()) {
            this.emailField.setText(lastLoggedInUser);
        } else {
            // With nothing to prefill, the field gets focus and the keyboard is requested
            // implicitly, despite the hidden state set in onCreate.
            this.emailField.requestFocus();
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.emailField, InputMethodManager.SHOW_IMPLICIT);
        }
    }


}
