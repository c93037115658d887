/*
 * TextView whose XML attributes pick a font file and text style; unlike DVEditText, it initializes
 * the shared FontManager on every attributed construction before the lookup.
 */
package com.evsaro.counting.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evsaro.counting.AppAttributes;
import com.evsaro.counting.FontHelper;

public class DVTextView extends TextView {

	/**
	 * Built in code, it reads no attributes and keeps the default typeface.
	 */
	public DVTextView(Context context) {
		super(context);
	}

	public DVTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}
	
	public DVTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);

	}

	private void applyFont(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, AppAttributes.Styleable.Fonts);
		String fontFile = attributes.getString(1);
		int textStyle = attributes.getInt(0, 0);
		// Both values are copied before recycle, because a recycled TypedArray must not be read.
		attributes.recycle();

		FontHelper.FontManager.getInstance().init(context);
		Typeface typeface = FontHelper.FontManager.getInstance().getTypeface(fontFile, textStyle);
		if(typeface != null) {
			setTypeface(typeface);
		}
	}

}
