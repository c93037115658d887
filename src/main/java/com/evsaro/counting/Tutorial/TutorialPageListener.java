package com.evsaro.counting.Tutorial;

import android.support.v4.view.ViewPager;

/**
 * Declares no members of its own; it is ViewPager.OnPageChangeListener under a local name.
 */
public interface TutorialPageListener extends ViewPager.OnPageChangeListener {

}
