/*
 * Frame layout that drops its own requestLayout calls while a flag is set, including the ones its
 * children pass up to it. Clearing the flag issues one requestLayout to make up for everything
 * dropped.
 */
package com.evsaro.counting.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose layout requests can be held back, e.g. while many children are added one
 * after another. Letting them through again asks for the one layout held back.
 */
public class LayoutStopperFrameLayout extends FrameLayout {

    private boolean stopRequestLayout = false;

    public LayoutStopperFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPropagateRequestLayout(boolean propagate) {
        stopRequestLayout = !propagate;
        // The flag is already cleared here, so this call gets past the override; e.g. twenty
        // addView calls while stopped end in this one layout request. Passing true when nothing
        // was held back still requests a layout.
        if (propagate)
            requestLayout();
    }

    @Override
    public void requestLayout() {
        if (!stopRequestLayout)
            super.requestLayout();
    }
}
