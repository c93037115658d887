package com.evsaro.counting.adapter;

import android.support.v4.view.ViewPager;

/**
 * Infinite scrolling in a ViewPager
 */
public final class PageScrollListener implements ViewPager.OnPageChangeListener {
    private int scrollState;
    private ViewPager pager = null;
    private boolean atEdge;
    private int targetPage;
    private int selectedPage;

    public PageScrollListener(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public final void onPageSelected(int position) {
        this.selectedPage = position;
    }

    /**
     * An edge is the first or last page. The jump target mirrors it: the last page maps to 1, and
     * page 0 maps to count - 2. The pager may come to rest a pixel short of a page, so the page
     * is the nearest one.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        position = Math.round(position + positionOffset);
        if (position == pager.getAdapter().getCount() - 1) {
            atEdge = true;
            targetPage = 1;
        } else if (position == 0) {
            atEdge = true;
            targetPage = pager.getAdapter().getCount() - 2;
        } else {
            atEdge = false;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
        // previous state 2: the pager was settling
        if (atEdge && scrollState == ViewPager.SCROLL_STATE_SETTLING)
        {
            // Once settling on an edge page ends, jump without animation to its mirror so wrapping
            // looks seamless. With 5 pages, 4 leads to 1 and 0 leads to 3.
            pager.setCurrentItem(targetPage, false);
        }
        this.scrollState = state;
    }
}
