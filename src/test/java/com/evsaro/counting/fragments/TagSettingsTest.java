/*
 * Checks the general settings screen of MainActivity under Robolectric. start() launches home,
 * opens that screen and keeps the default SharedPreferences for the asserts. Each test clicks
 * through one section, usually leaves with AppDriver.back, and reads back what was kept. That is
 * the tag-size bar and MainActivity's loaded size, the pan-hint flag in MainApp's own prefs, or
 * the colour ints stored under color1, color2 and color4.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.MainApp;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.MyColorPickerView;
import com.evsaro.countpipes.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → General settings: tag size, contextual hints and tag colours. */
@RunWith(RobolectricTestRunner.class)
public class TagSettingsTest {

    /**
     * Built with no permissions; nothing here touches storage beyond preferences.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device();
    private MainActivity activity;
    /**
     * The default SharedPreferences, where the colour entries are read. The pan flag lives in
     * MainApp's separate store instead.
     */
    private SharedPreferences saved;

    @Before
    public void start() {
        activity = AppDriver.startHome();
        AppDriver.openSettings(activity, R.id.generalSettingsBtn);
        saved = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void tagSizeStepsByTenAndIsSavedOnLeaving() {
        // Two increases and one decrease are a net +10. With steps of ten, a bar ending at 40
        // started at 30.
        AppDriver.click(activity.findViewById(R.id.increaseTagSizeButton));
        AppDriver.click(activity.findViewById(R.id.increaseTagSizeButton));
        AppDriver.click(activity.findViewById(R.id.decreaseTagSizeButton));
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        AppDriver.back(activity);
        // what a newly opened image's tags are sized by
        activity.loadSeekbarProgress();
        assertEquals(110, activity.seekbarProgress);
    }

    @Test
    public void panHintsCanBeTurnedOff() {
        // Opens the contextual-hints section, then clicks the pan row to turn that hint off before
        // leaving.
        AppDriver.click(activity.findViewById(R.id.txt_contextualHints));
        AppDriver.click(activity.findViewById(R.id.ll_general_pan));
        AppDriver.back(activity);
        // the store the count screen reads before it shows a pan hint
        assertFalse(((MainApp) activity.getApplication()).getPrefs().getBoolean("general_pan", true));
    }

    @Test
    public void lastPresetSwatchSetsTheColour() {
        AppDriver.click(activity.findViewById(R.id.txt_chooseTagColor));
        // Opens the first tag row's colours; its presets sit in ll_colors1.
        AppDriver.click(activity.findViewById(R.id.ll_tag_color_1));
        LinearLayout presets = activity.findViewById(R.id.ll_colors1);
        // Clicks the second-to-last child of the preset row.
        AppDriver.click(presets.getChildAt(presets.getChildCount() - 2));
        // the count screen strokes first-row tags with color1
        assertEquals(ContextCompat.getColor(activity, R.color.magenta), saved.getInt("color1", 0));
    }

    @Test
    public void pickerSetsTheColourOnLeaving() {
        AppDriver.click(activity.findViewById(R.id.txt_chooseTagColor));
        // Opens the advanced picker for the second colour slot.
        AppDriver.click(activity.findViewById(R.id.txt_advanced2));
        MyColorPickerView picker = activity.findViewById(R.id.colorpickerview__color_picker_view);
        // A single ACTION_DOWN at a quarter of the picker's width and half its height selects a
        // colour.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() / 4f, picker.getHeight() / 2f, 0);
        picker.dispatchTouchEvent(touch);
        int picked = picker.getColor();
        // Excluding blue keeps the save check from passing on that colour.
        assertNotEquals(Color.BLUE, picked);
        AppDriver.back(activity);
        // The picked colour must be stored under color2 once the screen is left.
        assertEquals(picked, saved.getInt("color2", 0));
    }

    @Test
    public void resetRestoresTheDefaultColours() {
        AppDriver.click(activity.findViewById(R.id.txt_chooseTagColor));
        // Opens the added row's colours, whose presets are in ll_colors4, and picks the first
        // swatch before resetting.
        AppDriver.click(activity.findViewById(R.id.ll_tag_color_added));
        AppDriver.click(((LinearLayout) activity.findViewById(R.id.ll_colors4)).getChildAt(0));
        AppDriver.click(activity.findViewById(R.id.txt_reset));
        // Reset restores every slot, not only the edited one: color4 goes back to yellow, and
        // color1, never touched here, reads red.
        assertEquals(ContextCompat.getColor(activity, R.color.yellow), saved.getInt("color4", 0));
        assertEquals(ContextCompat.getColor(activity, R.color.red), saved.getInt("color1", 0));
    }
}
