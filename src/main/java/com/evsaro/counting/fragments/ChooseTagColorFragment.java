/*
 * Lets the user pick a color for each of four tags and saves each choice in the default
 * SharedPreferences under color1 to color4. Four header rows act as an accordion: tapping one
 * expands its row of preset swatches and collapses whichever other row selectedTagColor marks as
 * open, so at most one row is open at a time. Tapping a swatch recolors that tag's button and
 * stores the color. An advanced link opens the shared ColorPickerFragment with the tag index 1 to
 * 4 in its arguments, and reset stores four resource colors. onCreateView must run first, because
 * it sets activity, prefs and the picker that onViewCreated and every listener use.
 */
package com.evsaro.counting.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.ViewAnimationUtils;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

/**
 * Acts as the top bar listener, so the bar's back action returns to general settings through
 * onBackClicked.
 */
public final class ChooseTagColorFragment extends Fragment implements TopBarController.TopBarListener {
    private MainActivity       activity;
    private SharedPreferences  prefs;
    // Which tag color row is open, 0 when none
    private int selectedTagColor;
    // Picker opened by the advanced links
    private ColorPickerFragment colorPickerFragment;
    // Rows of preset colors for each tag
    private LinearLayout colorRow1;
    private LinearLayout colorRow2;
    private LinearLayout colorRow3;
    private LinearLayout colorRow4;
    // Layouts for finding and setting light and white color
    private LinearLayout tagColorLayout1;
    private LinearLayout tagColorLayout2;
    private LinearLayout tagColorLayout3;
    private LinearLayout tagColorLayoutAdded;
    // Color Widgets
    private Button colorButton1;
    private Button colorButton2;
    private Button colorButton3;
    private Button colorButton4;
    // Colors
    private int lightGreyColor;
    private int whiteColor;
    /**
     * These resource colors are used only by reset. A fresh screen instead falls back to the
     * Color.RED, BLUE, GREEN and YELLOW constants when a key is missing, and those need not equal
     * these resources.
     */
    private int defaultColor1;
    private int defaultColor2;
    private int defaultColor3;
    private int defaultColor4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity, whose topBarController, replaceFragment
        // and bFromEdit/bFromSave flags are used below.
        activity = (MainActivity)getActivity();
        // One picker instance is created per view and shared by all four advanced links, each of
        // which replaces its arguments before showing it.
        colorPickerFragment = new ColorPickerFragment();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        selectedTagColor = 0; // 0 is used here as a default value to initialize the variable
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_choose_tag_color, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stores a controller bound to this layout's top bar on the activity, replacing any
        // earlier one, and then registers this fragment as its listener.
        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        TopBarController topBarController = activity.topBarController;
        topBarController.setLabels(getString(R.string.general_settings),
                getString(R.string.choose_tag_color_text), null);
        topBarController.listener = this;
        // The third label is hidden. The first label gets zero width with weight 0.35, so its
        // width is a share of the bar's free space.
        topBarController.getLabel(2).setVisibility(View.INVISIBLE);
        topBarController.getLabel(0).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.35f));

        // Set variables to the Views and Layouts
        colorRow1 = (LinearLayout)view.findViewById(R.id.ll_colors1);
        colorRow2 = (LinearLayout)view.findViewById(R.id.ll_colors2);
        colorRow3 = (LinearLayout)view.findViewById(R.id.ll_colors3);
        colorRow4 = (LinearLayout)view.findViewById(R.id.ll_colors4);
        tagColorLayout1 = (LinearLayout)view.findViewById(R.id.ll_tag_color_1);
        tagColorLayout2 = (LinearLayout)view.findViewById(R.id.ll_tag_color_2);
        tagColorLayout3 = (LinearLayout)view.findViewById(R.id.ll_tag_color_3);
        tagColorLayoutAdded = (LinearLayout)view.findViewById(R.id.ll_tag_color_added);
        // These are resolved once here and reused by every click handler below.
        lightGreyColor = ContextCompat.getColor(activity, R.color.light_grey);
        whiteColor = ContextCompat.getColor(activity, R.color.white);
        defaultColor1 = ContextCompat.getColor(activity, R.color.red);
        defaultColor2 = ContextCompat.getColor(activity, R.color.blue);
        defaultColor3 = ContextCompat.getColor(activity, R.color.green);
        defaultColor4 = ContextCompat.getColor(activity, R.color.yellow);
        colorButton1 = (Button)view.findViewById(R.id.view_color_1);
        // Shows the stored color, or Color.RED if color1 was never saved. The next three buttons
        // follow the same pattern with their own key and fallback.
        colorButton1.setBackgroundColor(prefs.getInt("color1", Color.RED));
        colorButton2 = (Button)view.findViewById(R.id.view_color_2);
        colorButton2.setBackgroundColor(prefs.getInt("color2", Color.BLUE));
        colorButton3 = (Button)view.findViewById(R.id.view_color_3);
        colorButton3.setBackgroundColor(prefs.getInt("color3", Color.GREEN));
        colorButton4 = (Button)view.findViewById(R.id.view_color_4);
        colorButton4.setBackgroundColor(prefs.getInt("color4", Color.YELLOW));

        // Header 1 first closes any other open row and whitens that row's header, then toggles row
        // 1 by its visibility and records 1 or 0. For example, with row 3 open (selectedTagColor
        // 3), a tap collapses row 3, whitens header 3, finds row 1 GONE, expands it, greys header
        // 1 and sets 1. A second tap collapses row 1 and sets 0. The other three headers repeat
        // this with their own row and index.
        view.findViewById(R.id.ll_tag_color_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Use to prevent opening multiple choose_color_widget at the same time
                if (selectedTagColor == 2){
                    ViewAnimationUtils.collapse(colorRow2);
                    tagColorLayout2.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 3){
                    ViewAnimationUtils.collapse(colorRow3);
                    tagColorLayout3.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 4){
                    ViewAnimationUtils.collapse(colorRow4);
                    tagColorLayoutAdded.setBackgroundColor(whiteColor);
                }
                // To open and hide the choose_color_widget with animation
                if (colorRow1.getVisibility() == View.GONE){
                    ViewAnimationUtils.expand(colorRow1);
                    v.setBackgroundColor(lightGreyColor);
                    selectedTagColor = 1;
                }
                else{
                    // Closing resets selectedTagColor to 0, so the next tap on any header finds
                    // nothing else to collapse.
                    ViewAnimationUtils.collapse(colorRow1);
                    v.setBackgroundColor(whiteColor);
                    selectedTagColor = 0; // 0 is used here as a default value to initialize the variable
                }
            }
        });
        // This is the same accordion step for row 2, closing rows 1, 3 or 4 first.
        view.findViewById(R.id.ll_tag_color_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Use to prevent opening multiple choose_color_widget at the same time
                if (selectedTagColor == 1){
                    ViewAnimationUtils.collapse(colorRow1);
                    tagColorLayout1.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 3){
                    ViewAnimationUtils.collapse(colorRow3);
                    tagColorLayout3.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 4){
                    ViewAnimationUtils.collapse(colorRow4);
                    tagColorLayoutAdded.setBackgroundColor(whiteColor);
                }
                // To open and hide the choose_color_widget with animation
                if (colorRow2.getVisibility() == View.GONE){
                    ViewAnimationUtils.expand(colorRow2);
                    v.setBackgroundColor(lightGreyColor);
                    selectedTagColor = 2;
                }
                else{
                    ViewAnimationUtils.collapse(colorRow2);
                    v.setBackgroundColor(whiteColor);
                    selectedTagColor = 0; // 0 is used here as a default value to initialize the variable
                }
            }
        });
        view.findViewById(R.id.ll_tag_color_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Use to prevent opening multiple choose_color_widget at the same time
                if (selectedTagColor == 1){
                    ViewAnimationUtils.collapse(colorRow1);
                    tagColorLayout1.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 2){
                    ViewAnimationUtils.collapse(colorRow2);
                    tagColorLayout2.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 4){
                    ViewAnimationUtils.collapse(colorRow4);
                    tagColorLayoutAdded.setBackgroundColor(whiteColor);
                }
                // To open and hide the choose_color_widget with animation
                if (colorRow3.getVisibility() == View.GONE){
                    ViewAnimationUtils.expand(colorRow3);
                    v.setBackgroundColor(lightGreyColor);
                    selectedTagColor = 3;
                }
                else{
                    ViewAnimationUtils.collapse(colorRow3);
                    v.setBackgroundColor(whiteColor);
                    selectedTagColor = 0; // 0 is used here as a default value to initialize the variable
                }
            }
        });
        // The fourth header uses tagColorLayoutAdded as its layout and pairs with colorRow4 and
        // index 4.
        view.findViewById(R.id.ll_tag_color_added).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Use to prevent opening multiple choose_color_widget at the same time
                if (selectedTagColor == 1){
                    ViewAnimationUtils.collapse(colorRow1);
                    tagColorLayout1.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 2){
                    ViewAnimationUtils.collapse(colorRow2);
                    tagColorLayout2.setBackgroundColor(whiteColor);
                }
                if (selectedTagColor == 3){
                    ViewAnimationUtils.collapse(colorRow3);
                    tagColorLayout3.setBackgroundColor(whiteColor);
                }
                // To open and hide the choose_color_widget with animation
                if (colorRow4.getVisibility() == View.GONE){
                    ViewAnimationUtils.expand(colorRow4);
                    v.setBackgroundColor(lightGreyColor);
                    selectedTagColor = 4;
                }
                else{
                    ViewAnimationUtils.collapse(colorRow4);
                    v.setBackgroundColor(whiteColor);
                    selectedTagColor = 0; // 0 is used here as a default value to initialize the variable
                }
            }
        });

        // Passes the tag number as "tag_color", which ColorPickerFragment reads in onCreateView to
        // choose among the keys color1 to color4. Because the instance is shared and gets fresh
        // arguments each time, the link tapped last decides which tag is edited.
        view.findViewById(R.id.txt_advanced1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("tag_color", 1);
                colorPickerFragment.setArguments(bundle);
                activity.replaceFragment(colorPickerFragment);
            }
        });
        view.findViewById(R.id.txt_advanced2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("tag_color", 2);
                colorPickerFragment.setArguments(bundle);
                activity.replaceFragment(colorPickerFragment);
            }
        });
        view.findViewById(R.id.txt_advanced3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("tag_color", 3);
                colorPickerFragment.setArguments(bundle);
                activity.replaceFragment(colorPickerFragment);
            }
        });
        view.findViewById(R.id.txt_advanced4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("tag_color", 4);
                colorPickerFragment.setArguments(bundle);
                activity.replaceFragment(colorPickerFragment);
            }
        });

        // Resets all four buttons to the red, blue, green and yellow resource colors and stores
        // all four keys in one edit.
        view.findViewById(R.id.txt_reset).setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                colorButton1.setBackgroundColor(defaultColor1);
                colorButton2.setBackgroundColor(defaultColor2);
                colorButton3.setBackgroundColor(defaultColor3);
                colorButton4.setBackgroundColor(defaultColor4);
                // commit() writes synchronously, so the reset colors are on disk before the
                // handler returns.
                prefs.edit().putInt("color1", defaultColor1).putInt("color2", defaultColor2)
                        .putInt("color3", defaultColor3).putInt("color4", defaultColor4).commit();
            }
        });

        // Wires each preset swatch, by position, to the button of the same tag. The bound is
        // colorRow1's child count minus one, so the last child of every row gets no listener here.
        // Rows 2 to 4 must have at least as many children as row 1.
        for (int i = 0; i < colorRow1.getChildCount() - 1; i++) {
            // A final copy lets the anonymous listeners capture the loop position.
            final int index = i;
            // Both the swatch and the button need a ColorDrawable background, otherwise the casts
            // throw ClassCastException. The value stored under color1 comes from getColor() on the
            // button's drawable, fetched before setBackgroundColor runs and read after it.
            colorRow1.getChildAt(index).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ColorDrawable buttonColor = (ColorDrawable)colorButton1.getBackground();
                    colorButton1.setBackgroundColor(((ColorDrawable)colorRow1.getChildAt(index).getBackground()).getColor());
                    prefs.edit().putInt("color1", buttonColor.getColor()).commit();
                }
            });
            colorRow2.getChildAt(index).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ColorDrawable buttonColor = (ColorDrawable)colorButton2.getBackground();
                    colorButton2.setBackgroundColor(((ColorDrawable)colorRow2.getChildAt(index).getBackground()).getColor());
                    prefs.edit().putInt("color2", buttonColor.getColor()).commit();
                }
            });
            colorRow3.getChildAt(index).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ColorDrawable buttonColor = (ColorDrawable)colorButton3.getBackground();
                    colorButton3.setBackgroundColor(((ColorDrawable)colorRow3.getChildAt(index).getBackground()).getColor());
                    prefs.edit().putInt("color3", buttonColor.getColor()).commit();
                }
            });
            colorRow4.getChildAt(index).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ColorDrawable buttonColor = (ColorDrawable)colorButton4.getBackground();
                    colorButton4.setBackgroundColor(((ColorDrawable)colorRow4.getChildAt(index).getBackground()).getColor());
                    prefs.edit().putInt("color4", buttonColor.getColor()).commit();
                }
            });
        }
    }

    /**
     * Back builds a new general settings screen. It passes fromEdit when bFromEdit is set, else
     * fromSave when bFromSave is set, so edit wins if both are set. With neither flag set, the
     * fragment gets no arguments.
     */
    @Override
    public void onBackClicked() {
        GeneralSettingsFragment generalSettings = new GeneralSettingsFragment();
        Bundle bundle = new Bundle();
        if (activity.bFromEdit){
            bundle.putBoolean("fromEdit", true);
            generalSettings.setArguments(bundle);
        }
        else if(activity.bFromSave){
            bundle.putBoolean("fromSave", true);
            generalSettings.setArguments(bundle);
        }
        activity.replaceFragment(generalSettings);
    }

    @Override
    public void onNextClicked() {

    }
}
