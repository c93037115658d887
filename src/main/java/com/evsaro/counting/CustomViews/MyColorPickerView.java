/*
 * Subclass of the library's ColorPickerView that adds no behaviour of its own; its two-argument
 * constructor lets layouts inflate it and passes the context and XML attributes straight to the
 * library.
 */
package com.evsaro.counting.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

/**
 * The tag colour picker of ColorPickerFragment. Its OnColorChangedListener (inherited) hears of
 * every colour picked by touch.
 */
public class MyColorPickerView extends ColorPickerView {

    public MyColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
