/*
 * Fits the text by laying it out with StaticLayout at the view's inner width and trying smaller
 * sizes until the layout's height fits the inner height. Both a resize and a text change rerun the
 * search from the size set in the layout.
 */
package com.evsaro.counting.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A DVTextView whose text shrinks until it fits the view, never below a quarter of the text size
 * set in the layout. Each new text or size starts again from that size.
 */
public class AutoResizeDVTextView extends DVTextView {

	/**
	 * Read after super has applied the layout attributes, so it is the size set there.
	 */
	private final float maxTextSize;

	public AutoResizeDVTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText(w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth(), getHeight());
	}

	private void fitText(int w, int h) {
		// Compound padding covers both the padding and any compound drawables.
		int width = w - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = h - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// Nothing to fit before the first layout (TextView's constructor also sets text).
		if (width <= 0 || height <= 0)
			return;
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// One pixel per step: a maximum of 40 tries 40, 39 … 11, and if none fits, the loop stops
		// at 10 without testing it.
		while (size > maxTextSize / 4) {
			paint.setTextSize(size);
			StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			if (layout.getHeight() <= height)
				break;
			size -= 1;
		}
		// Skips setTextSize when the size is already right.
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
