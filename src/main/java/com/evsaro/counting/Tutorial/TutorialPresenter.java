/*
 * Holds the tutorial screen's state: the view to call back, a context, the page fragments and
 * their source items, which the activity fills in directly.
 */
package com.evsaro.counting.Tutorial;

import android.content.Context;

import java.util.List;

public final class TutorialPresenter {
    TutorialContract.View view;
    final Context context;
    List<TutorialFragment> items;
    List<TutorialItem> tutorialItems;

    public TutorialPresenter(Context context, TutorialContract.View view) {
        this.view = view;
        this.context = context;
    }

    public final int getItemCount() {
        return tutorialItems != null ? tutorialItems.size() : 0;
    }

}
