/*
 * ImageView that calls one registered SizeChangedListener after each size change; passing null to
 * setOnSizeChangedListener stops the calls.
 */
package com.evsaro.counting.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TaggableImageView extends ImageView {

	public TaggableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TaggableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TaggableImageView(Context context) {
		super(context);
	}
	
	@Override
	  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    
	    // The listener gets no sizes; it reads them from the view, which already reports the new
	    // ones here.
	    if(listener != null) {
	    	listener.onImageSizeChanged();
	    }
	  }

	
	public static interface SizeChangedListener {
		void onImageSizeChanged();
	}
	
	/**
	 * Holds only one listener; setting a new one replaces the old.
	 */
	private SizeChangedListener listener = null;
	
	public void setOnSizeChangedListener(SizeChangedListener listener) {
		this.listener = listener;
	}
}
