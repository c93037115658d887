package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.MainApp;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.FormField;
import com.evsaro.counting.util.FormFieldAdapter;
import com.evsaro.counting.util.FormFieldComparator;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * This {@link Fragment} is used to setup the form fields which will be displayed during save session (if the user chooses
 * the {@link FormOptionsFragment#saveSwitch} switches). It contains a {@link RecyclerView} and allows the user to add new
 * items or delete existing ones. Also it interacts with a {@link FormFieldAdapter}.
 * <p/>
 * The user can add at most {@link FormOptionsFragment#maxFormFields} form fields. If the user tries to add more elements,
 * a toast will notify him that the limit was exceeded.
 */
public final class FormOptionsFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
    /**
     * The {@link MainActivity} used to display this {@link Fragment}.
     */
    private MainActivity activity;

    /**
     * The parameter used to limit the number of {@link FormField} objects the user can save in the {@link FormOptionsFragment#recyclerView}.
     */
    private int maxFormFields = 20;
    /**
     * Used to modify the {@link TopBarController} label which has this index.
     */
    private final int topBarIndex = 2;

    /**
     * The {@link RecyclerView} object which holds all elements added by the user.
     */
    private RecyclerView recyclerView;
    /**
     * The {@link Switch} object which indicates if the user wants to save the information displayed in {@link FormOptionsFragment#recyclerView}.
     */
    private Switch saveSwitch;
    /**
     * The {@link DVTextView} object which allows the user to go to {@link com.evsaro.counting.fragments.SavePreferencesFragment}
     * to set the path where images should be saved if he wants to save the data offline.
     */
    private DVTextView infoMessage;
    /**
     * The {@link TextView} which shows a message if no forms were added yet by the user.
     */
    private TextView noFormsView;


    /**
     * The {@link RecyclerView.Adapter} used to modify the {@link FormOptionsFragment#recyclerView} objects.
     */
    private FormFieldAdapter adapter;

    /**
     * The value which indicates if the user wants to display information from {@link FormOptionsFragment#recyclerView}
     * during save session.
     */
    private boolean showFormOptionsToSave;
    /**
     * Saves the elements from {@link FormOptionsFragment#recyclerView}.
     */
    private SharedPreferences prefs;
    /**
     * The key used to save / load the form fields from {@link FormOptionsFragment#prefs}.
     */
    private String prefsKey;
    /**
     * The value which specifies if the user decided to save the images locally or not.
     */
    private boolean saveLocalFolderStructure;


    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_form_options, container, false);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        FormFieldAdapter.deleteListener = null;
    }

    /**
     * Rows whose name is empty are removed before saving, so a blank row added by the add button
     * and left unfilled is never written to prefs.
     */
    @Override
    public final void onStop() {
        super.onStop();

        Collection<FormField> formFields = FormFieldAdapter.getUniqueItems();
        for (Iterator<FormField> iterator = formFields.iterator(); iterator.hasNext(); ) {
            FormField formField = iterator.next();
            if (formField.label.isEmpty())
                iterator.remove();

        }

        // The fields are stored as one JSON array under prefsKey. onViewCreated reads them back as
        // FormField[], so the two formats must stay in step. prefs and prefsKey are only set in
        // onViewCreated, and this method relies on them.
        FormField[] listArray = formFields.toArray(new FormField[formFields.size()]);
        prefs.edit().putString(prefsKey, new Gson().toJson(listArray)).apply();
    }

    /**
     * Called when the user wants to exit this {@link Fragment}.
     */
    @Override
    public final void onBackClicked() {
        AppUtils.hideKeyboard(getView());
        activity.replaceFragment(new SettingsFragment());
    }

    @Override
    public final void onNextClicked() {
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        activity.topBarController.setLabelsWithNext(getString(R.string.settings), getString(R.string.form_options), null);
        activity.topBarController.listener = this;
        // Only the back and title labels are used on this screen, so the label at topBarIndex is
        // hidden.
        activity.topBarController.getLabel(topBarIndex).setVisibility(View.INVISIBLE);


        MainApp app = (MainApp) activity.getApplication();
        prefs = app.getPrefs();
        saveLocalFolderStructure = prefs.getBoolean("save_local_folder_structure", false);
        // The key is built from the app_name string, so changing that resource leaves earlier
        // saved fields under the old key.
        prefsKey = getString(R.string.app_name) + "_form_options";

        infoMessage = (DVTextView) view.findViewById(R.id.form_information_message);
        // The link to the save preferences screen is built and shown only while local folder
        // saving is off.
        infoMessage.setVisibility(saveLocalFolderStructure ? View.GONE : View.VISIBLE);

        if (infoMessage.getVisibility() == View.VISIBLE) {
            SpannableString s = new SpannableString(getString(R.string.form_information_message));


            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    SavePreferencesFragment savePreferencesFragment = new SavePreferencesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("from", SavePreferencesFragment.fromFormCode);
                    savePreferencesFragment.setArguments(bundle);
                    activity.replaceFragment(savePreferencesFragment);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underlining
                }
            };

            // The language comes from the same resource configuration that
            // LanguageFragment.setLanguage updates.
            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage();

            // makes the link part of the localized message clickable
            if (language.equals("en")) {
                // The offsets are character positions in the localized message, with the end
                // excluded. The English range 13..26 covers 13 characters and the Spanish range
                // 67..76 covers 9. They must be kept in step with the string resources. Other
                // languages get no link.
                s.setSpan(clickableSpan, 13, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (language.equals("es")) {
                s.setSpan(clickableSpan, 67, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            infoMessage.setText(s);
            // Without LinkMovementMethod the ClickableSpan never receives taps. A transparent
            // highlight hides the colored flash on press.
            infoMessage.setMovementMethod(LinkMovementMethod.getInstance());
            infoMessage.setHighlightColor(Color.TRANSPARENT);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.form_recycler_view);
        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        noFormsView = (TextView) view.findViewById(R.id.no_forms_added);

        Button addItemBtn = (Button) view.findViewById(R.id.addItemBtn);
        saveSwitch = (Switch) view.findViewById(R.id.showFormToSaveSwitch);

        addItemBtn.setOnClickListener(this);
        saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onClick(buttonView);
            }
        });

        // The switch defaults to off when nothing has been stored.
        showFormOptionsToSave = prefs.getBoolean("show_form_options_to_save", false);
        saveSwitch.setChecked(showFormOptionsToSave);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity.getBaseContext());
        recyclerView.setLayoutManager(layoutManager);

        String jsonData = prefs.getString(prefsKey, "");
        FormField[] listArray;
        if (!jsonData.isEmpty())
            listArray = new Gson().fromJson(jsonData, FormField[].class);
        else
            listArray = new FormField[0];

        // The array is copied into an ArrayList because Arrays.asList is fixed size, and rows are
        // added and removed later.
        List<FormField> list = new ArrayList<>(Arrays.asList(listArray));

        updateEmptyView(list.isEmpty());
        adapter = new FormFieldAdapter(list, activity);
        // The delete listener is static on FormFieldAdapter, so every view creation replaces it
        // and onDetach clears it.
        // It edits the adapter's static items list directly.
        FormFieldAdapter.deleteListener = new FormFieldAdapter.OnItemDeleteListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view.getId() == R.id.item_delete) {
                    // A negative position is ignored. The empty check still runs afterwards.
                    if (position >= 0) {
                        FormFieldAdapter.items.remove(position);
                        adapter.notifyItemRemoved(position);
                        // the rows below are bound again, so each watcher edits its row's new position
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
                    }

                    if (adapter.getItemCount() == 0)
                        updateEmptyView(true);
                }


            }
        };

        // specify an adapter
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Newly added rows animate in over 500 ms.
        itemAnimator.setAddDuration(500);
        recyclerView.setItemAnimator(itemAnimator);
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.showFormToSaveSwitch:
                // The switch state is written as soon as it changes (tapped or dragged), not when
                // leaving the screen.
                showFormOptionsToSave = saveSwitch.isChecked();
                prefs.edit().putBoolean("show_form_options_to_save", showFormOptionsToSave).apply();

                break;
            case R.id.addItemBtn:

                // check for duplicates
                List<FormField> duplicates = new ArrayList<>();
                // Two fields count as duplicates when FormFieldComparator returns 0. No new row is
                // added while any duplicate remains.
                Set<FormField> set = new TreeSet<>(new FormFieldComparator());
                for (FormField formField : FormFieldAdapter.items) {
                    if (!set.add(formField)) {
                        duplicates.add(formField);
                    }
                }

                if (duplicates.size() != 0) {
                    Toast.makeText(activity, activity.getString(R.string.form_field_duplicate), Toast.LENGTH_SHORT).show();
                    break;
                }

                // The count includes blank rows, so at most maxFormFields rows (20) can exist,
                // filled or not.
                if (adapter.getItemCount() >= maxFormFields) {
                    Toast.makeText(activity, activity.getString(R.string.form_exceed_nr), Toast.LENGTH_SHORT).show();
                    break;
                }

                // When the first row is added to an empty list, the empty message is swapped for
                // the list.
                if (recyclerView.getVisibility() == View.GONE)
                    updateEmptyView(false);

                adapter.requestFocusOnBind = true;
                // The new row starts with empty strings. It is dropped in onStop if its name is
                // still empty.
                FormFieldAdapter.items.add(new FormField("", ""));
                adapter.notifyItemInserted(FormFieldAdapter.items.size() - 1);
                recyclerView.smoothScrollToPosition(adapter.getItemCount());

                break;
            default:
                break;
        }
    }

    /**
     * {@link TextView} which informs the user that no forms were created yet.
     * Displays {@link FormOptionsFragment#noFormsView} if the recycler view is empty and the view which informs the user that no forms
     * were created yet.
     * Displays {@link FormOptionsFragment#recyclerView} if the recycler view is not empty and hides the view.
     *
     * @param shouldShow If set to true, display the empty view and hides the {@link FormOptionsFragment#recyclerView}.
     */
    private void updateEmptyView(boolean shouldShow) {
        if (shouldShow) {
            noFormsView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noFormsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }
}
