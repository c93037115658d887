package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.util.Locale;

/**
 * This {@link Fragment} lets the user select between languages displayed by this app (English / Spanish).
 * User can change it by manually selecting one of the translated languages.
 * <p/>
 * There can be at most one switch set to 'checked' state.
 *
 */
public final class LanguageFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
    /**
     * This switch button indicates if the current application is in English language
     */
    private Switch englishSwitch;
    /**
     * This switch button indicates if the current application is in Spanish language
     */
    private Switch spanishSwitch;
    /**
     * The {@link MainActivity} used to display this {@link Fragment}
     */
    private MainActivity activity;

    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_language, container, false);

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // The switch states are persisted when the fragment leaves the activity.
        saveLanguageSwitches();
    }

    /**
     * Saves the state of the switch buttons (the language they want to select)
     */
    private void saveLanguageSwitches() {
        Preferences.putBoolean(activity, "use_english_switch", englishSwitch.isChecked());
        Preferences.putBoolean(activity, "use_spanish_switch", spanishSwitch.isChecked());
    }

    /**
     * Calls {@link LanguageFragment#saveLanguageSwitches()} to save the value of the switch buttons (represented by the
     * languages they want to select)
     *
     * @param outState see {@link Fragment#onSaveInstanceState}
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // The switches are written to Preferences rather than to outState.
        saveLanguageSwitches();
    }


    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int[] componentIDs = new int[]{
                R.id.englishLanguageSwitch,
                R.id.spanishLanguageSwitch,
        };

        // sets up the top bar of this screen
        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        TopBarController topBarController = activity.topBarController;
        topBarController.setLabelsWithNext(getString(R.string.settings), getString(R.string.select_language), null);
        topBarController.listener = this;
        topBarController.getLabel(2).setVisibility(View.INVISIBLE);

        englishSwitch = (Switch) view.findViewById(R.id.englishLanguageSwitch);
        spanishSwitch = (Switch) view.findViewById(R.id.spanishLanguageSwitch);


        // check language
        englishSwitch.setChecked(Preferences.getBoolean(activity, "use_english_switch", true));
        spanishSwitch.setChecked(Preferences.getBoolean(activity, "use_spanish_switch", false));

        /**
         * Allows only tap event and ignores interaction that changes the state of these switches
         */
        englishSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes move events, so the thumb cannot be dragged. Down and up
                // still reach the switch, so a tap produces onClick.
                return (event.getActionMasked() == MotionEvent.ACTION_MOVE);
            }
        });

        /**
         * Allows only tap event and ignores interaction that changes the state of these switches
         */
        spanishSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getActionMasked() == MotionEvent.ACTION_MOVE);
            }
        });

        for (int i = 0; i < componentIDs.length; i++) {
            View component = view.findViewById(componentIDs[i]);
            component.setOnClickListener(this);
        }
    }

    @Override
    public final void onBackClicked() {
        activity.replaceFragment(new SettingsFragment());
    }

    @Override
    public final void onNextClicked() {
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.englishLanguageSwitch:
                // Both switches are set explicitly so exactly one is checked. Re-checking the
                // tapped one undoes the toggle off that a tap on an already checked switch would
                // cause.
                englishSwitch.setChecked(true);
                spanishSwitch.setChecked(false);
                setLanguage("en");

                break;
            case R.id.spanishLanguageSwitch:
                spanishSwitch.setChecked(true);
                englishSwitch.setChecked(false);
                setLanguage("es");

                break;
            default:
                break;
        }
    }

    /**
     * Sets the {@link Locale} for the whole application
     * @param languageCode The code of the new {@link Locale} which will be set
     */
    private void setLanguage(String languageCode) {
        Resources currRes = getResources();
        String currLang = currRes.getConfiguration().locale.getLanguage();

        // Nothing happens when the requested language is already active, which avoids a needless
        // reload.
        if (!currLang.equals(languageCode)) { //needs change to Locale
            Locale locale = new Locale(languageCode);
            // This also changes the JVM default Locale, which affects any Locale-dependent
            // formatting that uses the default.
            Locale.setDefault(locale);
            Configuration configuration = activity.getBaseContext().getResources().getConfiguration();
            configuration.locale = locale;
            activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getBaseContext().getResources().getDisplayMetrics());
            // The activity's languageChanged flag is set only when the locale actually changes.
            activity.languageChanged = true;

            // Detaching and reattaching destroys and rebuilds this fragment's view, so its strings
            // reload in the new locale. The fragment itself stays attached.
            getFragmentManager()
                    .beginTransaction()
                    .detach(this) //stops it, makes not available
                    .attach(this) //runs again from start
                    .commit();
        }
    }
}
