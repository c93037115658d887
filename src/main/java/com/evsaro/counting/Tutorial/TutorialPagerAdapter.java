/*
 * Serves a fixed list of prebuilt tutorial fragments to a ViewPager. The position indexes the list
 * directly and the page count is the list size.
 */
package com.evsaro.counting.Tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public final class TutorialPagerAdapter extends FragmentStatePagerAdapter
{
    private List<TutorialFragment> items;

    public TutorialPagerAdapter(FragmentManager fm, List<TutorialFragment> items)
    {
        super(fm);
        this.items = items;
    }

    @Override
    public final Fragment getItem(final int position)
    {
        return items.get(position);
    }

    @Override
    public final int getCount()
    {
        return items.size();
    }
}
