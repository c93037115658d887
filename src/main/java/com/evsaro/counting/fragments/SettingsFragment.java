/*
 * Shows the settings menu and routes each of its six entries to its own screen through
 * MainActivity.replaceFragment. onCreateView captures the host MainActivity. onViewCreated builds
 * the top bar and registers this fragment as the listener for the bar and for every entry, and
 * onClick then picks the target screen by view id. Back navigation reads the activity's bFromMain,
 * bFromEdit, bFromSetup and bFromSave flags in that order, the same order used to label the bar,
 * so the label names the screen that back returns to.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class SettingsFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
    private MainActivity activity = null;
    /**
     * Sent to the save preferences screen under the key "from"; nothing in this class changes it
     * from 1.
     */
    private int fromSource = 1;

    @Override
    public void onBackClicked() {
        // The first set flag wins; if no flag is set, back does nothing.
        if (activity.bFromMain) {
            activity.showWelcomeFragment();
        } else if (activity.bFromEdit) {
            activity.openEditFragment();
        } else if (activity.bFromSetup) {
            activity.openCountingFragment();
        } else if (activity.bFromSave) {
            activity.openSaveFragment();
        }
    }

    @Override
    public void onNextClicked() {
    }

    @Override
    public void onClick(View view) {
        SavePreferencesFragment f;
        Bundle b;

        int id = view.getId();
        // Only the save options entry passes arguments; every other target is created with no
        // Bundle.
        if (id == R.id.saveOptionsBtn) {
            f = new SavePreferencesFragment();
            b = new Bundle();
            b.putInt("from", this.fromSource);
            f.setArguments(b);
            this.activity.replaceFragment(f);
        } else if (id == R.id.txt_configurations) {
            this.activity.replaceFragment(new ConfigurationFragment());
        } else if (id == R.id.generalSettingsBtn) {
            this.activity.replaceFragment(new GeneralSettingsFragment());
        } else if (id == R.id.openOptionsBtn) {
            this.activity.replaceFragment(new OpenOptionsFragment());
        } else if (id == R.id.formOptionsBtn) {
            this.activity.replaceFragment(new FormOptionsFragment());
        } else if (id == R.id.languageBtn) {
            this.activity.replaceFragment(new LanguageFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (MainActivity)this.getActivity();
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replacing the activity's shared controller sends top bar callbacks to this fragment
        // until another screen replaces the controller.
        this.activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        TopBarController topBar = this.activity.topBarController;
        if (this.activity.bFromMain) {
            topBar.setLabelsWithNext(this.getString(R.string.main), this.getString(R.string.settings), null);
        } else if (this.activity.bFromEdit) {
            topBar.setLabelsWithNext(this.getString(R.string.edit), this.getString(R.string.settings), null);
        } else if (this.activity.bFromSetup) {
            topBar.setLabelsWithNext(this.getString(R.string.setup), this.getString(R.string.settings), null);
        } else if (this.activity.bFromSave) {
            topBar.setLabelsWithNext(this.getString(R.string.save), this.getString(R.string.settings), null);
        }
        // The next slot was given a null label and is hidden here, which matches the empty
        // onNextClicked.
        topBar.getLabel(2).setVisibility(View.INVISIBLE);
        topBar.getLabel(0).setVisibility(View.VISIBLE);
        topBar.getLabel(1).setVisibility(View.VISIBLE);
        topBar.listener = this;
        topBar.setBarVisibility(View.VISIBLE);
        // Keeping the ids in one array lets a single loop register them. An id added here also
        // needs a branch in onClick, or clicks on it are ignored.
        int[] buttonIds = new int[]{R.id.txt_configurations, R.id.saveOptionsBtn, R.id.generalSettingsBtn, R.id.openOptionsBtn, R.id.formOptionsBtn, R.id.languageBtn};
        int i;
        for (i = 0; i < buttonIds.length; i++) {
            view.findViewById(buttonIds[i]).setOnClickListener(this);
        }
    }
}
