package com.evsaro.counting.Tutorial;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;

import java.util.List;

/**
 * Serves the prebuilt fragments. The list is kept by reference, so later changes to it reach the
 * pager.
 */
public final class TutorialPagerAdapter extends u
{
    private List<TutorialFragment> items;

    public TutorialPagerAdapter(q fm, List<TutorialFragment> items)
    {
        super(fm);
        this.items = items;
    }

    @Override
    public final l a(final int position)
    {
        return items.get(position);
    }

    @Override
    public final int b()
    {
        return items.size();
    }
}
