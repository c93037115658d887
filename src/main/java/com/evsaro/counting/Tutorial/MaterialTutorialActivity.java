/*
 * Shows a paged tutorial read from the launching intent and drives it through a presenter whose
 * view is this same activity. onCreate builds one TutorialFragment per TutorialItem, stores both
 * lists on the presenter, then hands the fragments to showTutorialItems, which wires the
 * ViewPager, its dot indicator and a page listener. Page changes pick one of three button states.
 * The next, skip and done controls call back through presenter.view into nextPage, previousPage
 * and finishTutorial.
 */
package com.evsaro.counting.Tutorial;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.evsaro.countpipes.R;

import java.util.ArrayList;
import java.util.List;

public class MaterialTutorialActivity extends AppCompatActivity implements TutorialContract.View
{
    private View rootView;
    private View skipView;
    private ViewPager viewPager;
    private View nextButton;
    private View doneButton;
    private LinearLayout nextCloseLayout;
    /**
     * Created in onCreate before init. Its view field points back to this activity, so every
     * listener below reaches the activity's own methods through it.
     */
    private TutorialPresenter presenter;

    private void initPresenter()
    {
        this.presenter = new TutorialPresenter(this, this);
    }

    private void init()
    {
        if (!this.isFinishing() && Build.VERSION.SDK_INT >= 21)
        {
            this.getWindow();
        }

        if (getActionBar() != null) getActionBar().hide();

        this.rootView = this.findViewById(R.id.activity_help_root);
        this.viewPager = this.findViewById(R.id.activity_help_view_pager);
        // Fixes the pager width to the full screen width in pixels, whatever width the layout gave
        // it.
        this.viewPager.getLayoutParams().width = this.getResources().getDisplayMetrics().widthPixels;
        this.skipView = this.findViewById(R.id.activity_help_skip_textview);
        this.nextButton = this.findViewById(R.id.activity_next_button);
        this.doneButton = this.findViewById(R.id.activity_tutorial_done);
        this.nextCloseLayout = findViewById(R.id.linearLayoutNextClose);

        // The skip view is bound to previousPage, so it steps one page back rather than leaving
        // the tutorial.
        this.skipView.setOnClickListener(skipClickListener);
        this.doneButton.setOnClickListener(doneClickListener);
        this.nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.view.nextPage();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_help_tutorial);
            this.initPresenter();
            this.init();
            // Expects a parcelable list under "tutorial_items". If it is absent, items.size()
            // throws and the catch below only prints the trace, leaving the activity open with no
            // pages.
            List<TutorialItem> items = this.getIntent().getParcelableArrayListExtra("tutorial_items");
            TutorialPresenter tutorialPresenter = this.presenter;
            // Both presenter lists must be filled before showTutorialItems, because the page
            // listener reads presenter.items.size() to find the last page.
            tutorialPresenter.items = new ArrayList<>();
            tutorialPresenter.tutorialItems = items;
            for (int i = 0; i < items.size(); i++)
            {
                // Each fragment gets its index and the total count, which it uses to draw the
                // account buttons on the last page only.
                TutorialFragment fragment = TutorialFragment.newInstance(items.get(i), i, items.size());
                tutorialPresenter.items.add(fragment);
            }
            tutorialPresenter.view.showTutorialItems(tutorialPresenter.items);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private View.OnClickListener skipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            presenter.view.previousPage();
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            presenter.view.finishTutorial();
        }
    };

    @Override
    public void showTutorialItems(List<TutorialFragment> items)
    {
        // The adapter serves the prebuilt fragments in list order, and the indicator is then
        // attached to the same pager.
        viewPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), items));

        CirclePageIndicator circlePageIndicator = findViewById(R.id.activity_help_view_page_indicator);
        circlePageIndicator.setViewPager(viewPager);
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(final int i, final float v, final int v2)
            {
                // Nothing to do
            }

            @Override
            public void onPageSelected(int position)
            {
                // Reads the pager's current item rather than position. With three pages, 2 gives
                // the done state, 1 gives the next state and 0 hides skip. With a single page, 0
                // >= 0 already gives the done state.
                int currentItem = viewPager.getCurrentItem();
                if (currentItem >= presenter.items.size() - 1)
                {
                    presenter.view.showDoneState();
                } else if (currentItem != 0)
                {
                    presenter.view.showNextState();
                } else
                {
                    presenter.view.hideSkipState();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Nothing to do
            }
        });

        viewPager.setPageTransformer(true, new ViewPager.PageTransformer()
        {
            @Override
            public void transformPage(View view, float position)
            {
                // Runs for each visible page on every scroll frame and sets the root background to
                // white each time.
                presenter.view.setRootColor(android.support.v4.content.ContextCompat.getColor(presenter.context, R.color.white));
            }
        });
    }

    @Override
    public void showDoneState()
    {
        skipView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNextState()
    {
        skipView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
    }

    @Override
    public void hideSkipState()
    {
        // INVISIBLE keeps the skip view's space, so the bar does not shift when it reappears.
        skipView.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
    }

    @Override
    public void finishTutorial()
    {
        // setResult is called only here, so the other ways out leave the activity's default
        // cancelled result.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void nextPage()
    {
        // The guard compares against the TutorialItem count, and ViewPager itself keeps the
        // requested index within its page range.
        if (viewPager.getCurrentItem() < presenter.getItemCount())
        {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void previousPage()
    {
        // Uses the same upper-bound guard as nextPage. At page 0 the requested index is -1, which
        // ViewPager keeps at the first page.
        if (viewPager.getCurrentItem() < presenter.getItemCount())
        {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void setRootColor(int color)
    {
        rootView.setBackgroundColor(color);
    }

}
