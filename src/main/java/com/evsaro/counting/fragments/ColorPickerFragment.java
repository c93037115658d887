/*
 * Edits one tag color with a picker and saves it on back. onCreateView reads the tag index 1 to 4
 * from the "tag_color" argument and loads the stored color, using the same fallbacks as
 * ChooseTagColorFragment. onViewCreated shows that color in the picker, a preview panel and a hex
 * label, and onColorChanged keeps all three in step. onBackClicked writes the picker's color under
 * the same key and opens a new ChooseTagColorFragment.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.MyColorPickerView;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;
import com.github.danielnilsson9.colorpickerview.view.ColorPanelView;

public final class ColorPickerFragment extends Fragment implements MyColorPickerView.OnColorChangedListener, TopBarController.TopBarListener {
    private MainActivity      activity;
    private SharedPreferences prefs;
    // Color Picker
    private MyColorPickerView colorPickerView;
    private ColorPanelView    colorPanelView;
    private DVTextView        colorCodeText;
    // Which tag color is being edited
    private int tagColorIndex;
    // Stored color shown when the picker opens
    private int currentColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity)getActivity();
        // Arguments must be present. An index outside 1 to 4 leaves currentColor at 0, and back
        // then saves nothing.
        tagColorIndex = getArguments().getInt("tag_color");
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        switch (tagColorIndex){
            case 1:
                currentColor = prefs.getInt("color1", Color.RED);
                break;
            case 2:
                currentColor = prefs.getInt("color2", Color.BLUE);
                break;
            case 3:
                currentColor = prefs.getInt("color3", Color.GREEN);
                break;
            case 4:
                currentColor = prefs.getInt("color4", Color.YELLOW);
                break;
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_color_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Get and set references to views
        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        TopBarController topBarController = activity.topBarController;
        topBarController.setLabels(getString(R.string.choose_tag_color),
                String.valueOf(tagColorIndex), null);
        topBarController.listener = this;
        topBarController.getLabel(2).setVisibility(View.INVISIBLE);
        // The second label shows the tag number and is sized by weight 0.1 with zero width.
        topBarController.getLabel(1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f));
        colorPickerView = (MyColorPickerView) view.findViewById(R.id.colorpickerview__color_picker_view);
        colorPanelView = (ColorPanelView) view.findViewById(R.id.colorpickerview__color_panel_new);
        colorCodeText = (DVTextView)view.findViewById(R.id.txt_colorCode);
        // Masking with 0xFFFFFF drops alpha, so Color.RED (0xFFFF0000) shows as #FF0000. %06X pads
        // to six hex digits, so 0xFF0000FF shows as #0000FF.
        colorCodeText.setText(String.format("#%06X", (0xFFFFFF & currentColor)));
        colorPickerView.setOnColorChangedListener(this);
        // Show the stored color in the picker and the panel
        colorPickerView.setColor(currentColor, true);
        colorPanelView.setColor(currentColor);
    }

    @Override
    public void onBackClicked() {
        switch (tagColorIndex){
            case 1:
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the new ChooseTagColorFragment opened below already reads this color.
                prefs.edit().putInt("color1", colorPickerView.getColor()).apply();
                break;
            case 2:
                prefs.edit().putInt("color2", colorPickerView.getColor()).apply();
                break;
            case 3:
                prefs.edit().putInt("color3", colorPickerView.getColor()).apply();
                break;
            case 4:
                prefs.edit().putInt("color4", colorPickerView.getColor()).apply();
                break;
        }
        // A fresh instance is built, so it reloads every button from preferences.
        activity.replaceFragment(new ChooseTagColorFragment());
    }

    @Override
    public void onNextClicked() {

    }

    /**
     * Updates the preview and the hex text while the user drags; nothing is saved until back.
     */
    @Override
    public void onColorChanged(int newColor) {
        colorPanelView.setColor(colorPickerView.getColor());
        colorCodeText.setText(String.format("#%06X", (0xFFFFFF & newColor)));
    }
}
