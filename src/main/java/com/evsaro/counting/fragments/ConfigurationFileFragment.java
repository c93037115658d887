/*
 * Shows one configuration file and lets the user rename it, mark it selected or delete it, storing
 * the choices in Preferences. onViewCreated reads the file name and flags from the arguments,
 * looks up any saved display name, and wires the checkbox and delete link. onBackClicked checks
 * the name, writes the selected flag and the name under keys built from the file kind and the
 * session email, then opens ConfigurationFragment. Deletion goes through a CustomAlertDialog whose
 * texts and listener are rebuilt on every tap. isSystemFile chooses between two sets of preference
 * keys and two storage folders.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.CustomAlertDialog;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.DVEditText;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.io.File;

public final class ConfigurationFileFragment extends Fragment implements TopBarController.TopBarListener {
    private MainActivity activity;
    private CheckBox     selectedCheckBox;
    private DVEditText   nameEditText;
    // Values passed in the arguments
    private String  fileName;
    /**
     * When set, the delete dialog offers only going back or OK and removes nothing.
     */
    private boolean isLastSystemFile;
    /**
     * When set, a tap on the checkbox is undone and a warning is shown.
     */
    private boolean wasLastChecked;
    /**
     * Chooses between the "__EDIT__" and email-prefixed name keys and between the unregistered and
     * registered folders.
     */
    private boolean isSystemFile;
    // Toast instance and alert dialog
    private Toast            toast;
    private CustomAlertDialog alertDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_configuration_file, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog is bound to a view in this layout and reused for every tap on delete.
        alertDialog = new CustomAlertDialog(view.findViewById(R.id.customAlertDialog));
        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        TopBarController topBarController = activity.topBarController;
        topBarController.setLabels(getString(R.string.configurations), getString(R.string.configuration), null);
        topBarController.listener = this;
        topBarController.getLabel(1).setVisibility(View.VISIBLE);
        topBarController.getLabel(2).setVisibility(View.INVISIBLE);
        // Retrieve the arguments from last fragment
        Bundle arguments = getArguments();
        // When a key is missing, the defaults are: not last checked, a system file, the name
        // "Error", not the last system file, and selected.
        wasLastChecked = arguments.getBoolean("Last Checked");
        isSystemFile = arguments.getBoolean("Is System", true);
        fileName = arguments.getString("File name", "Error");
        isLastSystemFile = arguments.getBoolean("Is last system", false);
        boolean isChecked = arguments.getBoolean("Is Selected", true);
        // Variable to hold the edit file name
        String newFileName;
        // Looks up the stored display name, falling back to the file name itself when none was
        // saved.
        if (isSystemFile) {
            newFileName = Preferences.getString(activity, "__EDIT__" + fileName, fileName);
        } else {
            newFileName = Preferences.getString(activity, UserSession.getInstance().email + fileName, fileName);
        }
        // Retrieve the view objects for computing and setting data
        DVTextView fileNameView = (DVTextView) view.findViewById(R.id.edt_file_name);
        DVTextView deleteFileView = (DVTextView) view.findViewById(R.id.txt_delete_file);
        nameEditText = (DVEditText) view.findViewById(R.id.edt_changeable_name);
        selectedCheckBox = (CheckBox) view.findViewById(R.id.cb_selected);
        // Set the data
        fileNameView.setText(fileName);

        // When no rename was saved, the box shows the name up to its first dot, so "pipes.cfg"
        // shows as "pipes". A saved name is shown as typed.
        if(newFileName.equals(fileName)){
            String split[] = newFileName.split("\\.");
            nameEditText.setText(split[0]);
        }
        else{
            nameEditText.setText(newFileName);
        }

        selectedCheckBox.setChecked(isChecked);
        // Set the listener
        selectedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so flipping it back keeps the old state.
                // Without wasLastChecked the toggle stands until back stores it.
                if (wasLastChecked) {
                    DialogHelper.showDialog(activity, "", getString(R.string.config_warning), true);
                    selectedCheckBox.setChecked(!selectedCheckBox.isChecked());
                }
            }
        });
        deleteFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset and layout run on every tap because one dialog serves both cases below.
                // getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX.
                alertDialog.reset();
                alertDialog.layoutButtons();
                alertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_buttons_text_size));
                alertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_buttons_text_size));
                if (!isLastSystemFile) {
                    alertDialog.setMessage(getString(R.string.delete_config_file_message_1));
                    alertDialog.getButton(0).setText(getString(R.string.yes));
                    alertDialog.getButton(1).setText(getString(R.string.no));
                    alertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
                        @Override
                        public void onFirstButtonClicked() {
                            File file;
                            // The folder mirrors the key scheme: the data dir plus the
                            // unregistered path for system files, or the registered path plus the
                            // session email for user files.
                            if (isSystemFile) {
                                file = new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath, fileName);
                            } else {
                                file = new File(activity.getApplicationInfo().dataDir + ContentFileStore.registeredPath + UserSession.getInstance().email, fileName);
                            }
                            file.delete();
                            alertDialog.dismiss();
                            // Leaves for the list without onBackClicked, which would write the
                            // preferences for the deleted file or stay on an empty name.
                            activity.replaceFragment(new ConfigurationFragment());
                        }

                        @Override
                        public void onSecondButtonClicked() {
                            alertDialog.dismiss();
                        }

                        @Override
                        public void onThirdButtonClicked() {

                        }

                        @Override
                        public void onDismissRequest() {
                            alertDialog.dismiss();
                        }
                    };
                } else {
                    // Here button 0 leaves through onBackClicked, which also saves the name and
                    // selection. Button 1 only closes the dialog.
                    alertDialog.setMessage(getString(R.string.delete_config_file_message_2));
                    alertDialog.getButton(1).setText(getString(R.string.ok));
                    alertDialog.getButton(0).setText(getString(R.string.previous_screen));
                    alertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
                        @Override
                        public void onFirstButtonClicked() {
                            alertDialog.dismiss();
                            onBackClicked();
                        }

                        @Override
                        public void onSecondButtonClicked() {
                            alertDialog.dismiss();
                        }

                        @Override
                        public void onThirdButtonClicked() {

                        }

                        @Override
                        public void onDismissRequest() {
                            alertDialog.dismiss();
                        }
                    };
                }
                alertDialog.show();
            }
        });
    }

    @Override
    public void onBackClicked() {
        // Cancels any earlier error toast so that repeated taps on back do not stack toasts.
        if (toast != null) {
            toast.cancel();
        }
        String error_msg = null;
        // matches("") is true only for an empty string, which gives message 1. The trimmed check
        // then catches whitespace-only names such as "   " with message 2. A name like " a "
        // passes and is stored untrimmed.
        if (nameEditText.getText().toString().matches("")) {
            error_msg = getString(R.string.rename_error_message_1);
        }
        if (nameEditText.getText().toString().trim().isEmpty() && error_msg == null) {
            error_msg = getString(R.string.rename_error_message_2);
        }

        // The keyboard is hidden whether or not the name is accepted.
        AppUtils.hideKeyboard(getView());

        if (error_msg != null) {
            toast = Toast.makeText(activity, error_msg, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The selection key is "__SYSTEM__" plus the name for a system file when logged out,
            // the email before "__SYSTEM__" when logged in, and "__SYSTEM__" then the email for
            // user files.
            if (isSystemFile) {
                if (!UserSession.getInstance().loggedIn) {
                    Preferences.putBoolean(activity, "__SYSTEM__" + fileName, selectedCheckBox.isChecked());
                } else {
                    Preferences.putBoolean(activity, UserSession.getInstance().email + "__SYSTEM__" + fileName, selectedCheckBox.isChecked());
                }
            } else {
                Preferences.putBoolean(activity, "__SYSTEM__" + UserSession.getInstance().email + fileName, selectedCheckBox.isChecked());
            }
            // These name keys match the ones read in onViewCreated, so the saved name is shown
            // next time. Once stored, even an unchanged base name like "pipes" differs from
            // "pipes.cfg" and is then shown as is.
            if (isSystemFile) {
                Preferences.putString(activity, "__EDIT__" + fileName, nameEditText.getText().toString());
            } else {
                Preferences.putString(activity, UserSession.getInstance().email + fileName, nameEditText.getText().toString());
            }
            activity.replaceFragment(new ConfigurationFragment());
        }
    }

    @Override
    public void onNextClicked() {

    }

    /**
     * Cancels a showing toast so it does not stay on screen after this fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (toast != null) {
            toast.cancel();
        }
    }
}
