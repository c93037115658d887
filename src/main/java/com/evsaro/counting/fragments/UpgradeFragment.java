/*
 * Shows the signed-in user's current plan and offers upgrades inside LoginActivity, choosing texts
 * and prices from the session's count limit and subscription expiration. onViewCreated fills the
 * account and plan labels first, and updatePlanInfo then sets the offer texts and prices for the
 * limits 10, 100 and 500. Last, the two price views get click listeners that pass a plan number to
 * the activity. The back action reads the activity's count-exceed flags to choose between closing
 * the activity and returning to plan management.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.text.ParseException;

public final class UpgradeFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener
{
    private FrameLayout firstSubscriptionView;
    private TextView firstStringView, secondStringView, priceView, secondPriceView;
    private LinearLayout firstBox, secondBox;
    private LoginActivity activity = null;
    /**
     * Price of the plan offered by the main price button, set by updatePlanInfo and shown on
     * priceView.
     */
    private String priceText;

    @Override
    public final void onBackClicked()
    {
        // If the page was opened because a count limit was exceeded, the matching flag is cleared
        // and the activity closes. Otherwise back leads to plan management.
        if(activity.countExceed100)
        {
            activity.countExceed100 = false;
            activity.finish();
        }
        else if(activity.countExceed500)
        {
            activity.countExceed500 = false;
            activity.finish();
        }
        else
        {
            Fragment fragment = new ManagePlanFragment();
            activity.showFragment(fragment);
        }
    }

    @Override
    public final void onNextClicked()
    {
        // LEAVE IT EMPTY INTENTIONALLY
    }


    // fills in the plan texts and prices according to the user's count limit
    public final void updatePlanInfo()
    {
        // Limit 10 offers the first plan alone. 100 offers the second plan and shows the third in
        // a second box. 500 hides the first box and offers only the third. Any other limit matches
        // no case, so priceView shows whatever priceText held before.
        switch (UserSession.getInstance().maxCount)
        {
            case 10:
                priceText = activity.subscriptionState.getPriceText(activity.subscriptionState.firstSku);
                firstStringView.setText(Html.fromHtml(getText(R.string.subscription_1bold).toString()));
                secondPriceView.setVisibility(View.GONE);
                break;

            case 100:
                priceText = activity.subscriptionState.getPriceText(activity.subscriptionState.secondSku);
                firstStringView.setText(Html.fromHtml(getString(R.string.count_up_to) +
                        " <b> 500 </b> " + getString(R.string.on_items) + " " + getString(R.string.per_picture)));
                secondPriceView.setText(Html.fromHtml("<b>" + activity.subscriptionState.getPriceText(activity.subscriptionState.lastSku) + "/</b>" +
                        getString(R.string.month)));
                secondStringView.setText(Html.fromHtml("<b> " + getString(R.string.limitless) + "</b> " + getString(R.string.on_items) + " " + getString(R.string.per_picture)));
                firstBox.setVisibility(View.VISIBLE);
                secondBox.setVisibility(View.VISIBLE);
                break;

            case 500:
                priceText = activity.subscriptionState.getPriceText(activity.subscriptionState.lastSku);
                secondStringView.setText(Html.fromHtml("<b> " + getString(R.string.limitless) + "</b> " + getString(R.string.on_items) + " " + getString(R.string.per_picture)));
                firstSubscriptionView.setVisibility(View.GONE);
                firstBox.setVisibility(View.GONE);
                secondPriceView.setText(Html.fromHtml("<b>" + priceText + "/</b>" + getString(R.string.month)));
                break;
        }
        // after changing the content according to the user's plan, assigning price to the upgrade button
        priceView.setText(Html.fromHtml("<b>" + priceText + "/</b>" + getString(R.string.month)));
    }

    @Override
    public final void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.txtPriceUpgradePlan:
                // The main price button offers plan 1 at the standard limit, else plan 2; the
                // second price button maps to plan 3.
                activity.selectPlan(UserSession.getInstance().maxCount == 10 ? 1 : 2);
                break;

            case R.id.txtSecondPriceUpgradePlan:
                activity.selectPlan(3);
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = (LoginActivity)getActivity();
        return inflater.inflate(R.layout.new_fragment_upgrade, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        activity.topBar = new TopBarController(view.findViewById(R.id.topBar));
        // Coming from plan management, the back label names that page. After an exceeded count it
        // shows the edit label instead.
        if(!activity.countExceed100 && !activity.countExceed500)
            activity.topBar.setLabelsWithNext(getString(R.string.manage_plan),getString(R.string.Upgrade),null);
        else
            activity.topBar.setLabelsWithNext(getString(R.string.edit),getString(R.string.Upgrade), null);
        activity.topBar.getLabel(2).setVisibility(View.INVISIBLE);
        activity.topBar.listener = this;

        // getting the reference for all the views and buttons
        DVTextView lockText = (DVTextView) view.findViewById(R.id.upgradeExpiredPlan),
                planTextView = (DVTextView) view.findViewById(R.id.currentPlanUpgradeText);
        planTextView.setTypeface(null, Typeface.BOLD);
        DVTextView loggedInAs = (DVTextView) view.findViewById(R.id.loggedInAsUpgrade);
        loggedInAs.setTypeface(null, Typeface.BOLD);
        TextView emailTextView = (DVTextView) view.findViewById(R.id.txtEmailUpgradePage),
                planNameTextView = (DVTextView) view.findViewById(R.id.txtPlanUpgradePage);
        firstStringView = (DVTextView) view.findViewById(R.id.firstStringUpgrade);
        priceView = (DVTextView) view.findViewById(R.id.txtPriceUpgradePlan);
        priceView.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary_color));
        secondPriceView = (DVTextView)view.findViewById(R.id.txtSecondPriceUpgradePlan);
        secondPriceView.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary_color));
        secondStringView = (DVTextView) view.findViewById(R.id.firstStringSecondBoxUpgrade);
        firstBox = (LinearLayout)view.findViewById(R.id.layoutFirstBox);
        secondBox = (LinearLayout)view.findViewById(R.id.layoutSecondBox);

        emailTextView.setText(UserSession.getInstance().email);
        DVTextView newExtendedPlanText = (DVTextView) view.findViewById(R.id.newExtendedPlanText);
        newExtendedPlanText.setTypeface(null, Typeface.BOLD);

        firstSubscriptionView = (FrameLayout) view.findViewById(R.id.first_subscription);
        // A zero expiration is treated as no subscription and shows the standard count-limit
        // label.
        if(UserSession.getInstance().subscription.expirationDate.longValue() != 0L)
        {
            try
            {
                // While the plan is unexpired, limits above 1000 are shown as the third plan and
                // lower ones as a count limit, both with the formatted expiration date. For an
                // expired plan, the activity sets both labels.
                if (!AppUtils.isExpired(UserSession.getInstance().subscription.expirationDate))
                {
                    // setting the plan string and expiration date in the lock section
                    if(UserSession.getInstance().maxCount > 1000)
                    {
                        planNameTextView.setText(getString(R.string.subscription_3));
                        lockText.setText(getString(R.string.expiration_date) + " " +
                                AppUtils.formatDate(activity, UserSession.getInstance().subscription.expirationDate));
                        firstStringView.setText(Html.fromHtml(getText(R.string.subscription_3bold).toString()));
                    }
                    else
                    {
                        planNameTextView.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " " + getString(R.string.items_per_photo));
                        lockText.setText(getString(R.string.expiration_date) + " " +
                                AppUtils.formatDate(activity, UserSession.getInstance().subscription.expirationDate));
                        firstStringView.setText(Html.fromHtml(getString(R.string.count_up_to) +
                                "<b>" + UserSession.getInstance().maxCount + getString(R.string.on_items) + "</b> " + getString(R.string.per_picture)));
                    }
                }
                else
                    activity.updatePlanLabels(planNameTextView, lockText);
            }
            catch (ParseException e)
            {
                // A date parse failure is only logged, and the labels keep whatever was set before
                // it.
                e.printStackTrace();
            }
        }
        else
            planNameTextView.setText(getString(R.string.standard_user_count_limit));

        // call to get the price of corresponding plans
        updatePlanInfo();

        // Both price views share this fragment as listener, and onClick tells them apart by id.
        // updatePlanInfo has already run, so for limits 10 and 100 it replaced the firstStringView
        // text set above.
        int[] priceViewIds = { R.id.txtPriceUpgradePlan, R.id.txtSecondPriceUpgradePlan };
        for (int viewId : priceViewIds)
            view.findViewById(viewId).setOnClickListener(this);
    }
}
