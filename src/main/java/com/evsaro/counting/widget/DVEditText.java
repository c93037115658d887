/*
 * EditText whose XML attributes pick a font file and text style, which the shared FontManager
 * turns into a Typeface that is applied when not null.
 */
package com.evsaro.counting.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evsaro.counting.AppAttributes;
import com.evsaro.counting.FontHelper;

public class DVEditText extends EditText {

	/**
	 * No attributes are read here, so the default typeface stays.
	 */
	public DVEditText(Context context) {
		super(context);
	}

	public DVEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public DVEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}
	
	private void applyFont(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, AppAttributes.Styleable.Fonts);
		String fontFile = attributes.getString(1);
		int textStyle = attributes.getInt(0, 0);
		attributes.recycle();

		// FontManager is set up here only in the layout editor; at run time its existing state is
		// used.
		if(isInEditMode()) {
			FontHelper.FontManager.getInstance().init(context);
		}
		
		Typeface typeface = FontHelper.FontManager.getInstance().getTypeface(fontFile, textStyle);
		if(typeface != null) {
			setTypeface(typeface);
		}
	}

}
