// Stand-in for the cover-flow library's pager container (a FrameLayout holding a ViewPager): only the members the app calls.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself so the pages beside the current one show around it.
 * Touches beside the pager are handed to the pager, so they swipe it too.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The pager is the layout's child; a container written without one gets its own.
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewPager) {
            viewPager = (ViewPager) getChildAt(0);
        } else {
            // When the first child is not a ViewPager this stub makes its own pager, while the
            // library's PagerContainer throws an IllegalStateException from onFinishInflate.
            viewPager = new ViewPager(getContext());
            addView(viewPager);
        }
        viewPager.addOnPageChangeListener(this);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(-viewPager.getLeft(), -viewPager.getTop());
        return viewPager.dispatchTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The side pages are drawn outside the pager, so the container redraws while it scrolls.
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
