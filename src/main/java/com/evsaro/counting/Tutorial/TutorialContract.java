/*
 * Declares the calls a tutorial screen must answer: showing pages, switching among three button
 * states, paging, finishing and setting the root colour.
 */
package com.evsaro.counting.Tutorial;

import java.util.List;

public interface TutorialContract
{
    interface View
    {

        void showTutorialItems(final List<TutorialFragment> items);

        void showDoneState();

        void showNextState();

        void hideSkipState();

        void finishTutorial();

        void nextPage();

        void previousPage();

        void setRootColor(int color);
    }
}
