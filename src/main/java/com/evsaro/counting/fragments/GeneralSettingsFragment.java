package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

/**
 * This {@link Fragment} lets the user adjust the size of the tags with a seek bar and two buttons which decrease or
 * increase it. It also opens the screens for the contextual hints and for choosing the color of the tags.
 */
public final class GeneralSettingsFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
    /**
     * The {@link com.evsaro.counting.Activities.MainActivity} used to display this {@link Fragment}
     */
    private MainActivity activity = null;
    /**
     * Used to modify the tag size
     */
    private SeekBar seekBar;
    /**
     * Holds the tag size selected with the {@link android.widget.SeekBar}; stays 0 until the progress changes
     */
    private int currentProgress = 0;
    /**
     * The step of the {@link android.widget.SeekBar}
     */
    private int step = 1;
    /**
     * The minimum value of the {@link android.widget.SeekBar}
     */
    private int minValue = 70;
    /**
     * The maximum value of the {@link android.widget.SeekBar}
     */
    private int maxValue = 130;

    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_general_settings, container, false);

        return view;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        activity.topBarController.setLabelsWithNext(getString(R.string.settings), getString(R.string.general_settings), null);
        activity.topBarController.getLabel(2).setVisibility(View.INVISIBLE);
        activity.topBarController.getLabel(0).setVisibility(View.VISIBLE);
        activity.topBarController.getLabel(1).setVisibility(View.VISIBLE);
        activity.topBarController.listener = this;

        activity.topBarController.setBarVisibility(View.VISIBLE);

        int[] componentIDs = new int[]{
                R.id.txt_contextualHints,
                R.id.txt_chooseTagColor,
                R.id.decreaseTagSizeButton,
                R.id.increaseTagSizeButton
        };

        for (int i = 0; i < componentIDs.length; i++) {
            View component = view.findViewById(componentIDs[i]);
            component.setOnClickListener(this);
        }

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        // The progress range is (130 - 70) / 1 = 60. Progress 0..60 maps to tag sizes 70..130.
        seekBar.setMax((maxValue - minValue) / step);

        // The stored value is a tag size (progress + minValue), and 0 means nothing is stored.
        // With nothing stored, progress starts at the midpoint 30 (size 100). A stored 110 gives
        // progress 40.
        int progress = Preferences.getInt(activity, "__PREFS_SEEKBAR_PROGRESS__", 0);
        if (progress == 0)
            progress = (maxValue - minValue) / 2;
        else
            progress -= minValue;

        seekBar.setProgress(progress);
        seekBar.getProgress();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // currentProgress is at least 70 once set, so a nonzero value means the progress
                // changed at least once.
                currentProgress = minValue + step * value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // saves only once the progress has been changed
        if (currentProgress != 0)
            Preferences.putInt(activity, "__PREFS_SEEKBAR_PROGRESS__", seekBar.getProgress() + minValue);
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
            case R.id.decreaseTagSizeButton:

                // The buttons step by 10 size units, and each one does nothing when already at its
                // end of the range.
                if (seekBar.getProgress() != 0) {
                    adjustProgress(-10);
                }

                break;
            case R.id.increaseTagSizeButton:
                if (maxValue - minValue != seekBar.getProgress()) {
                    adjustProgress(10);
                }
                break;
            case R.id.txt_chooseTagColor:
                activity.replaceFragment(new ChooseTagColorFragment());
                break;
            case R.id.txt_contextualHints:
                activity.replaceFragment(new ContextualHintFragment());

                break;
            default:
                break;
        }
    }

    /**
     * Changes the progress of the {@link GeneralSettingsFragment#seekBar}, keeping it within its bounds
     * @param stepValue The value by which the progress will be increased/decreased
     */
    private void adjustProgress(int stepValue) {
        // The bounds are checked in tag-size units. For example, progress 55 (size 125) plus 10
        // gives 135, which is above 130, so the bar goes to its end. SeekBar clamps setProgress to
        // its max of 60, so passing maxValue lands on 60.
        int oldProgress = seekBar.getProgress() + minValue;
        if (oldProgress + stepValue > maxValue)
            seekBar.setProgress(maxValue);
        else if (oldProgress + stepValue < minValue)
            seekBar.setProgress(0);
        else {
            int value = seekBar.getProgress();
            seekBar.setProgress(value + stepValue);
        }
    }
}
