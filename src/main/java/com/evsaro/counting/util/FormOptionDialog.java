/*
 * Shows a modal form with one single-line text box per field stored in the app's shared
 * preferences, and writes the edits back there. onCreate loads the FormField array saved as JSON
 * under the app name plus "_form_options" and builds the boxes, and each box writes every
 * keystroke straight into its FormField in options. Both buttons persist that array before calling
 * the listener; Save also hands over a copy parsed back from preferences. Fields are never added
 * or removed here, only the values of those already stored are edited.
 */
package com.evsaro.counting.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaro.counting.MainApp;
import com.evsaro.countpipes.R;
import com.google.gson.Gson;

/**
 * Dialog to collect form data
 */
public final class FormOptionDialog extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    /**
     * Public, and onClick calls it without a null check, so the caller must set it before a button
     * can be pressed.
     */
    public FormOptionListener listener;

    /**
     * Shared by onCreate, the text watchers and saveOptions: the watchers mutate these objects in
     * place, and saveOptions serialises this same array.
     */
    private FormField[] options;
    /**
     * prefs and prefKey are set in onCreate, so loadOptions and saveOptions work only after the
     * dialog has been created.
     */
    private SharedPreferences prefs;
    private String prefKey;

    public FormOptionDialog(Activity a) {
        super(a);
        activity = a;
    }

    /**
     * Load options
     * @return Loaded options (otherwise an empty array)
     */
    private FormField[] loadOptions() {
        FormField[] options;
        String s = prefs.getString(prefKey, "");
        // An absent key reads as the empty string and yields zero fields, so the form then shows
        // only its title.
        if (!s.isEmpty()) {
            Gson gson = new Gson();
            options = gson.fromJson(s, FormField[].class);
        }
        else {
            options = new FormField[0];
        }
        return options;
    }

    /**
     * Save options
     */
    private void saveOptions() {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        editor.putString(prefKey, gson.toJson(options));
        editor.apply();
    }

    /**
     * Handle button request
     * @param v View
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                // apply() updates the in-memory preferences at once, so the loadOptions call right
                // after returns the values just saved, as a new array rather than options itself.
                saveOptions();
                listener.onSave(loadOptions());
                AppUtils.hideKeyboard(v);
                dismiss();
                break;
            case R.id.skipBtn:
                // Skip also keeps the typed values; only the listener call differs from Save.
                saveOptions();
                listener.onSkip();
                AppUtils.hideKeyboard(v);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_form_option_overlay);
        // Not cancelable, so the back key and outside taps do not close it; only the two buttons
        // dismiss it.
        setCancelable(false);
        findViewById(R.id.saveBtn).setOnClickListener(this);
        findViewById(R.id.skipBtn).setOnClickListener(this);

        MainApp m = (MainApp) activity.getApplication();
        prefs = m.getPrefs();
        prefKey = activity.getString(R.string.app_name) + "_form_options";

        Rect r = new Rect();
        Window w = activity.getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        LinearLayout formsLinearLayout = findViewById(R.id.formsLinearLayout);
        LinearLayout mainLinearLayout = findViewById(R.id.mainLinearLayout);
        // The minimum width is 80% of the activity's visible width, e.g. 1080 px gives 864 px.
        mainLinearLayout.setMinimumWidth((int) (r.width() * 0.8f));

        // Form text
        TextView formTitle = new TextView(activity);
        String formText = activity.getString(R.string.form);
        formTitle.setText(formText);
        formTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary_color));
        formTitle.setGravity(Gravity.CENTER);
        formsLinearLayout.addView(formTitle);

        // Options
        options = loadOptions();
        for (int i = 0; i < options.length; i++) {
            final FormField field = options[i];

            EditText editText = new EditText(activity);
            editText.setHint(field.label);
            editText.setText(field.value);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine();
            editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            // Places the cursor after any stored value.
            editText.setSelection(editText.getText().length());
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // field is options[i] itself, so saving needs no separate read of the text
                    // box.
                    field.value = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are 100 raw pixels on the left and right, not scaled by screen density.
            params.setMargins(100, 0, 100, 0);
            editText.setLayoutParams(params);
            formsLinearLayout.addView(editText);
        }
    }
}
