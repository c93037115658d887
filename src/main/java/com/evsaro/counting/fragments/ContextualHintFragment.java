/*
 * A settings screen with one switch, stored in the default SharedPreferences under "general_pan",
 * which defaults to true when never saved. The value is written only when leaving through Back.
 * Back then returns to GeneralSettingsFragment with the fromEdit or fromSave flag, if MainActivity
 * has one set.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.counting.widget.TopBarController.TopBarListener;
import com.evsaro.countpipes.R;

/**
 * Class handling the contextual hint settings screen.
 */
public final class ContextualHintFragment extends Fragment implements View.OnClickListener,
    TopBarListener {
  // MainActivity and SharedPreferences variables
  private MainActivity mainActivity = null;
  private SharedPreferences preferences;
  // Interface elements
  private Switch generalPanSwitch;

  @Override
  public void onBackClicked() {
    // commit writes synchronously before the fragment is replaced. Leaving any other way than Back
    // discards the change.
    preferences.edit().putBoolean("general_pan", generalPanSwitch.isChecked()).commit();
    final GeneralSettingsFragment s = new GeneralSettingsFragment();
    Bundle bundle = new Bundle();
    if (mainActivity.bFromEdit) {
      bundle.putBoolean("fromEdit", true);
      s.setArguments(bundle);
    } else if (mainActivity.bFromSave) {
      bundle.putBoolean("fromSave", true);
      s.setArguments(bundle);
    }
    mainActivity.replaceFragment(s);
  }

  @Override
  public void onNextClicked() {
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ll_general_pan:
        // Tapping anywhere on the row toggles the switch, the same as tapping the switch itself.
        generalPanSwitch.performClick();
        break;
      default:
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mainActivity = (MainActivity) getActivity();
    preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
    return inflater.inflate(R.layout.fragment_contextual_hint, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mainActivity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
    TopBarController topBarController = mainActivity.topBarController;
    topBarController.setLabelsWithNext(getString(R.string.general_settings),
        getString(R.string.contextual_hint), null);
    topBarController.listener = this;
    topBarController.getLabel(2).setVisibility(View.INVISIBLE);
    // A weight of 0.35 with zero width gives the back label a fixed share of the bar's width.
    topBarController.getLabel(0).setLayoutParams(new LinearLayout.LayoutParams
        (0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.35F));
    generalPanSwitch = (Switch) view.findViewById(R.id.switch_general_plan);
    generalPanSwitch.setChecked(preferences.getBoolean("general_pan", true));
    view.findViewById(R.id.ll_general_pan).setOnClickListener(this);
  }
}
