/*
 * Lets a logged-in user edit their profile details, prefilled from UserSession. On Done, the six
 * field values are compared with the session. If none changed, the screen returns to
 * LoginActivity's info screen without a request. Otherwise an UpdateProfileRequest is sent through
 * loginActivity.apiService. On success, the values are written into MainActivity.currentUser, the
 * account is saved, and UserSession is reloaded before going back.
 */
package com.evsaro.counting.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.UpdateProfileRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.counting.widget.TopBarController.TopBarListener;
import com.evsaro.countpipes.R;

/**
 * Handles the update of contact information.
 */
public final class ContactInfoFragment extends Fragment implements TopBarListener {

  /**
   * The same controller object as loginActivity.topBar. Label index 2 is the Done button, which is
   * disabled while a request is pending.
   */
  TopBarController topBar;
  // Interface variables
  TextView firstNameView, lastNameView, companyNameView, emailView, phoneNumberView, addressView,
      fullNameView;

  // LoginActivity instance
  private LoginActivity loginActivity = null;

  @Override
  public void onBackClicked() {
    // The keyboard is hidden first so it does not stay open over the next screen.
    AppUtils.hideKeyboard(getView());
    loginActivity.showMyInfoFragment();
  }

  @Override
  public void onNextClicked() {
    final String firstName = firstNameView.getText().toString();
    final String lastName = lastNameView.getText().toString();
    final String companyName = companyNameView.getText().toString();
    final String email = emailView.getText().toString();
    final String phoneNumber = phoneNumberView.getText().toString();
    final String address = addressView.getText().toString();
    AppUtils.hideKeyboard(getView());
    // The email view is disabled in onViewCreated, so only the other five fields can normally
    // differ from the session.
    if (firstName.equals(UserSession.getInstance().firstName)
        && lastName.equals(UserSession.getInstance().lastName)
        && companyName.equals(UserSession.getInstance().companyName)
        && email.equals(UserSession.getInstance().email)
        && phoneNumber.equals(UserSession.getInstance().phoneNumber)
        && address.equals(UserSession.getInstance().address)) {
      loginActivity.showMyInfoFragment();
    } else {
      if (AppUtils.isNetworkAvailable(loginActivity)) {
        // Disabling Done stops a second tap from sending a duplicate request. The callback enables
        // it again.
        topBar.getLabel(2).setClickable(false);
        // The session id is read from the stored currentUser JSON, not from UserSession.
        String sessionId = Preferences.getJsonString(MainActivity.currentUser, "sessionId");

        // The constructor takes phone number, address and email before company name, which differs
        // from the order the fields are read in.
        RequestWrapper requestWrapper = new RequestWrapper(new UpdateProfileRequest(sessionId,
            firstName, lastName, phoneNumber, address, email, companyName));
        loginActivity.apiService.execute(requestWrapper,
            new ResultCallback() {
              @TargetApi(Build.VERSION_CODES.M)
              @Override
              public void onResult(BaseResponse result, Throwable exception) {
                // Done is enabled again on every outcome, so a failed request can be retried.
                topBar.getLabel(2).setClickable(true);

                // A null exception is treated as a completed call, and result.HasError then
                // decides between success and the failure dialog.
                if (exception == null) {
                  if (!result.HasError) {
                    // The order matters: the values go into currentUser, saveAccount then persists
                    // them, and loadFromPreferences reloads UserSession. This lets a later Done
                    // compare against the new values.
                    Preferences.putJson(MainActivity.currentUser, "firstName", firstName);
                    Preferences.putJson(MainActivity.currentUser, "lastName", lastName);
                    Preferences.putJson(MainActivity.currentUser, "companyName", companyName);
                    Preferences.putJson(MainActivity.currentUser, "email", email);
                    Preferences.putJson(MainActivity.currentUser, "phoneNumber", phoneNumber);
                    Preferences.putJson(MainActivity.currentUser, "address", address);
                    Preferences.saveAccount(loginActivity, MainActivity.currentUser);
                    UserSession.loadFromPreferences();
                    topBar.getLabel(2).setClickable(true);
                    // After Back while the request was pending, the screen is already gone.
                    if (isAdded()) onBackClicked();
                  } else if (isAdded()) {
                    DialogHelper.showDialog(getActivity(), getString(R.string.request_failed),
                        getString(R.string.update_profile), true);
                  }
                } else if (isAdded()) {
                  // The isAdded guard above skips dialogs once the fragment is detached. Here,
                  // being offline picks the no-connection message over the generic failure one.
                  if (!AppUtils.isNetworkAvailable(loginActivity)) {
                    DialogHelper.showDialog(getActivity(),
                        getString(R.string.no_internet_connection_message1),
                        getString(R.string.no_internet_connection_message2), false);

                  } else {
                    DialogHelper.showDialog(getActivity(), getString(R.string.request_failed),
                        getString(R.string.update_profile), true);
                  }
                }
                topBar.getLabel(2).setClickable(true);
              }
            });
      } else {
        // No request is sent while offline. Done stays clickable because it was never disabled.
        DialogHelper.showDialog(getActivity(),
            getString(R.string.no_internet_connection_message1),
            getString(R.string.no_internet_connection_message2), false);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    loginActivity = (LoginActivity) getActivity();
    return inflater.inflate(R.layout.new_fragment_contactinfo, container, false);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Any exception during view setup is printed and swallowed, which can leave some fields unset.
    try {
      super.onViewCreated(view, savedInstanceState);
      // TopBar initialization
      loginActivity.topBar = new TopBarController(view.findViewById(R.id.topBar));
      topBar = loginActivity.topBar;
      // Label 2 is made visible, clickable and free of icons so it acts as a plain Done button.
      topBar.getLabel(2).setVisibility(View.VISIBLE);
      topBar.getLabel(2).setClickable(true);
      topBar.setLabelsWithNext(getString(R.string.edit_profile), getString(R.string.contact_info),
          getString(R.string.done));
      topBar.getLabel(2).setCompoundDrawables(null, null, null, null);
      topBar.listener = this;
      TextView usernameTextView = (TextView) view.findViewById(R.id.contactInfoUsernameTextView);
      fullNameView = (TextView) view.findViewById(R.id.contactInfoFirstAndLastName);
      firstNameView = (TextView) view.findViewById(R.id.contactInfoFirstName);
      lastNameView = (TextView) view.findViewById(R.id.contactInfoLastName);
      companyNameView = (TextView) view.findViewById(R.id.contactInfoCompanyName);
      emailView = (TextView) view.findViewById(R.id.contactInfoEmail);
      emailView.setEnabled(false);

      phoneNumberView = (TextView) view.findViewById(R.id.contactInfoPhoneNumber);
      addressView = (TextView) view.findViewById(R.id.contactInfoAddress);
      // Setting editable fields:
      firstNameView.setText(UserSession.getInstance().firstName);
      lastNameView.setText(UserSession.getInstance().lastName);
      companyNameView.setText(UserSession.getInstance().companyName);
      emailView.setText(UserSession.getInstance().email);
      phoneNumberView.setText(UserSession.getInstance().phoneNumber);
      addressView.setText(UserSession.getInstance().address);

      // Only the Enter key is intercepted, so text that wraps while typing can still exceed three
      // lines. Returning false lets every other key through.
      addressView.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // If the event is a key-down event on the "enter" button
          if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
              (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Consume the key once the address has three lines
            if (((EditText) v).getLineCount() >= 3) {
              return true;
            }
          }
          return false;
        }
      });
      // Fills the username and full-name header views.
      LoginActivity.populateUserInfo(usernameTextView, fullNameView);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
