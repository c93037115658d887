/*
 * Shows the subscription plan screen inside LoginActivity: it lists three paid tiers with their
 * monthly prices, describes the user's current plan and expiry from UserSession, and sends taps to
 * checkout, login or sign-up screens. onCreate reads the "fromPage" argument and onCreateView
 * stores the host activity. onViewCreated then builds the shared top bar and fills in every text
 * and color, so it depends on onCreateView having set loginActivity. A tier tap writes the chosen
 * plan into the activity's subscriptionState.selection before CheckoutFragment is shown. Back
 * navigation is driven by the activity's savePrefSelectPlan and finishAfterExceed flags together
 * with fromPage.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.graphics.Color;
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
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.error.MonthEntry;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Date;
import java.util.Locale;

public final class SubscribeFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
    private TopBarController topBar;
    private DVTextView subscriptionText1;
    private DVTextView subscriptionText2;
    private DVTextView subscriptionText3;
    /**
     * Stays null when the fragment is built with the default constructor or with a null page;
     * onBackClicked then opens AccountInfoFragment instead of logging out.
     */
    private String fromPage;
    /**
     * Assigned in onCreateView; onBackClicked, onClick and setMonthTexts all dereference it, so
     * they rely on the view having been created first.
     */
    private LoginActivity loginActivity = null;

    public SubscribeFragment() {
    }

    /**
     * Stores the page under the "fromPage" key that onCreate reads back; a fragment created any
     * other way has no arguments and keeps fromPage null.
     */
    public static SubscribeFragment newInstance(String page) {
        Bundle args = new Bundle();
        args.putString("fromPage", page);
        SubscribeFragment fragment = new SubscribeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onBackClicked() {
        if (UserSession.getInstance().email != null && !UserSession.getInstance().email.isEmpty()) {
            if (loginActivity.savePrefSelectPlan) {
                loginActivity.savePrefSelectPlan = false;
                loginActivity.finish();
            } else if (fromPage == null) {
                loginActivity.showFragment(new AccountInfoFragment());
            } else {
                loginActivity.finishAfterExceed = false;
                loginActivity.finishWithLogout();
            }
        } else {
            loginActivity.finishWithLogout();
        }
    }

    @Override
    public final void onNextClicked() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity is not a LoginActivity.
        loginActivity = (LoginActivity) getActivity();
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.new_fragment_subscribe, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The controller is stored on the activity and aliased by this fragment's topBar field, so
        // both work on the same instance.
        loginActivity.topBar = new TopBarController(view.findViewById(R.id.topBar));

        topBar = loginActivity.topBar;
        topBar.getLabel(2).setVisibility(View.INVISIBLE);
        // Registering this fragment as the TopBarListener routes top bar events to onBackClicked
        // and onNextClicked.
        topBar.listener = this;
        TextView subscriptionTitle = (TextView) view.findViewById(R.id.currentPlanSubscribe);
        subscriptionTitle.setTypeface(subscriptionTitle.getTypeface(), Typeface.BOLD);

        TextView textViewLogin = (TextView) view.findViewById(R.id.textViewLogin);
        TextView textViewSignOut = (TextView) view.findViewById(R.id.textViewSignOut);
        TextView textViewUserName = (TextView) view.findViewById(R.id.textViewUsername);

        int primaryColor = ContextCompat.getColor(loginActivity, R.color.primary_color);

        DVTextView textViewExpiration = (DVTextView) view.findViewById(R.id.textExpirationDateView);
        DVTextView textViewPlan = (DVTextView) view.findViewById(R.id.textViewPlan);

        DVTextView CountUpTo100 = (DVTextView) view.findViewById(R.id.txt_info1);
        // Html.fromHtml turns the <b> tags into bold spans, so the number and the "on items" text
        // show bold between the plain "count up to" and "per picture" texts.
        CountUpTo100.setText(Html.fromHtml(new StringBuilder().append(getString(R.string.count_up_to)).append(" <b> 100 ").append(getString(R.string.on_items)).append(" </b> ").append(getString(R.string.per_picture)).toString()));

        DVTextView CountUpTo500 = (DVTextView) view.findViewById(R.id.txt_info2);
        CountUpTo500.setText(Html.fromHtml(new StringBuilder().append(getString(R.string.count_up_to)).append(" <b> 500 ").append(getString(R.string.on_items)).append("  </b> ").append(getString(R.string.per_picture)).toString()));

        DVTextView UnlimitedCount = (DVTextView) view.findViewById(R.id.txt_info3);
        UnlimitedCount.setText(Html.fromHtml(new StringBuilder().append("<b> ").append(getString(R.string.limitless)).append("</b> ").append(getString(R.string.on_items)).append(" ").append(getString(R.string.per_picture)).toString()));

        // Any exception here, such as a null subscription or a date that fails to parse, is only
        // printed; the plan and expiry texts keep their layout defaults and the rest of the setup
        // still runs.
        try {
            // bufferDays is a boxed value checked for null before unboxing; null, zero or a
            // negative count all fall through to the standard plan text at the end of this block.
            if (UserSession.getInstance().subscription.bufferDays != null && UserSession.getInstance().subscription.bufferDays > 0) {
                String expirationDateformat = AppUtils.getDateFormatPattern(loginActivity);
                // Today is formatted and then parsed again with the same pattern, which drops any
                // fields the pattern lacks; with a day-month-year pattern mNow becomes today's
                // midnight, so later comparisons work at day granularity.
                String formattedNow = new SimpleDateFormat(expirationDateformat).format(new Date());
                SimpleDateFormat mFormater = new SimpleDateFormat(expirationDateformat, Locale.getDefault());
                Date mNow = mFormater.parse(formattedNow);
                Date mSubscriptionDateOne = (AppUtils.parseFormattedDate(loginActivity, UserSession.getInstance().subscription.expirationDate));
                // The grace period ends bufferDays after the expiration date. For example, day 0
                // plus 30 gives day 30.
                Date mSubscriptionDateTwo = AppUtils.addDays(mSubscriptionDateOne, UserSession.getInstance().subscription.bufferDays);

                // The subscription period ended before today
                if (mSubscriptionDateTwo.before(mNow)) {
                    String expirationDate = getString(R.string.expired_on) + " <font color='#EE0000'>" + AppUtils.formatDate(loginActivity, UserSession.getInstance().subscription.expirationDate) + "</font>";
                    // Above 1000 the unlimited plan text is shown; otherwise the limit is spelled
                    // out, for example maxCount 500 gives the count_limit text, then 500, then the
                    // items_per_photo text.
                    if(UserSession.getInstance().maxCount > 1000){
                        textViewPlan.setText(getString(R.string.subscription_3));
                    }else{
                        textViewPlan.setText(new StringBuilder().append(getString(R.string.count_limit)).append(" ").append(UserSession.getInstance().maxCount).append(" ").append(getString(R.string.items_per_photo)).toString());
                    }
                    // Once daysBetween(now, expiration) reaches bufferDays, the user is downgraded to
                    // the standard plan. The limit of 10 is written to both the current user's
                    // preferences and the session so later reads agree.
                    if (AppUtils.daysBetween(mNow, mSubscriptionDateOne) >= UserSession.getInstance().subscription.bufferDays) {
                        textViewExpiration.setText("");
                        textViewExpiration.setVisibility(View.GONE);
                        textViewPlan.setText(getString(R.string.standard_user_count_limit));
                        textViewPlan.setTypeface(null, Typeface.BOLD);
                        Preferences.putJson(MainActivity.currentUser, "maxCount", 10);
                        UserSession.getInstance().maxCount = 10;
                    } else {
                        textViewExpiration.setText(Html.fromHtml(expirationDate));
                    }
                } else if(AppUtils.daysBetween(mNow, mSubscriptionDateTwo) <= UserSession.getInstance().subscription.bufferDays){
                    String expirationDate = getString(R.string.expired_on) + " <font color='#EE0000'>" + AppUtils.formatDate(loginActivity, UserSession.getInstance().subscription.expirationDate) + "</font>";
                    if(UserSession.getInstance().maxCount > 1000){
                        textViewPlan.setText(getString(R.string.subscription_3));
                    }else{
                        textViewPlan.setText(new StringBuilder().append(getString(R.string.count_limit)).append(" ").append(UserSession.getInstance().maxCount).append(" ").append(getString(R.string.items_per_photo)).toString());
                    }
                    textViewExpiration.setText(Html.fromHtml(expirationDate));
                }else{
                    textViewPlan.setTypeface(null, Typeface.BOLD);
                    textViewPlan.setText(getString(R.string.standard_user_count_limit));
                    textViewExpiration.setVisibility(View.GONE);
                }
            } else {
                textViewPlan.setText(getString(R.string.standard_user_count_limit));
                textViewPlan.setTypeface(null, Typeface.BOLD);
                textViewExpiration.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FrameLayout subscription1Frame = (FrameLayout) view.findViewById(R.id.first_subscription);
        FrameLayout subscription2Frame = (FrameLayout) view.findViewById(R.id.second_subscription);
        FrameLayout subscription3Frame = (FrameLayout) view.findViewById(R.id.third_subscription);

        LinearLayout firstSubscriptionLayout = (LinearLayout) view.findViewById(R.id.firstSubscriptionLayout);
        LinearLayout secondSubscriptionLayout = (LinearLayout) view.findViewById(R.id.secondSubscriptionLayout);
        LinearLayout thirdSubscriptionLayout = (LinearLayout) view.findViewById(R.id.thirdSubscriptionLayout);

        subscriptionText1 = (DVTextView) view.findViewById(R.id.textViewSubscription1);
        subscriptionText2 = (DVTextView) view.findViewById(R.id.textViewSubscription2);
        subscriptionText3 = (DVTextView) view.findViewById(R.id.textViewSubscription3);

        DVTextView txt1 = (DVTextView) view.findViewById(R.id.txt1);
        DVTextView txt2 = (DVTextView) view.findViewById(R.id.txt2);
        DVTextView txt3 = (DVTextView) view.findViewById(R.id.txt3);

        // A null price list skips setMonthTexts and leaves the three price texts as the layout
        // defines them; this call must stay below the assignments of subscriptionText1 to
        // subscriptionText3.
        if (loginActivity.subscriptionState.monthEntries != null)
            setMonthTexts(loginActivity.subscriptionState.monthEntries);

        // Listeners are attached before setClickable is called below; on Android,
        // setOnClickListener makes a view clickable, so the later setClickable(false) for
        // logged-out users is what stops the tier frames from responding.
        int[] textArray = new int[]{
                R.id.textViewLogin, R.id.textViewSignOut, R.id.first_subscription, R.id.second_subscription, R.id.third_subscription
        };

        for (int id : textArray) {
            view.findViewById(id).setOnClickListener(this);
        }
        if (UserSession.getInstance().loggedIn) {

            // finishAfterExceed is checked before savePrefSelectPlan, so when both flags are set
            // the back label reads "edit".
            if (loginActivity.finishAfterExceed) {
                topBar.setLabelsWithNext(getString(R.string.edit), getString(R.string.select_plan), null);
            } else if (loginActivity.savePrefSelectPlan) {
                topBar.setLabelsWithNext(getString(R.string.save_options), getString(R.string.select_plan), null);
            } else
                topBar.setLabelsWithNext(getString(R.string.account), getString(R.string.select_plan), null);

            textViewLogin.setText(getString(R.string.logged_in));
            textViewLogin.setTypeface(textViewLogin.getTypeface(), Typeface.BOLD);
            textViewLogin.setTextColor(Color.parseColor("#4B4B4B"));
            textViewUserName.setText(UserSession.getInstance().email);
            // The sign-up link is blanked for a logged-in user but keeps its click listener from
            // the loop above.
            textViewSignOut.setText("");

            view.findViewById(R.id.txt_info).setVisibility(View.GONE);
            subscription1Frame.setClickable(true);
            subscription2Frame.setClickable(true);
            subscription3Frame.setClickable(true);

            firstSubscriptionLayout.setBackgroundColor(primaryColor);
            secondSubscriptionLayout.setBackgroundColor(primaryColor);
            thirdSubscriptionLayout.setBackgroundColor(primaryColor);
            view.findViewById(R.id.txt_select_plan).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txt_select_plan)).setTypeface(null, Typeface.BOLD);

            // Logged-in users see all three tier bars in the primary color at the same 0.3 alpha.
            // The logged-out branch instead uses three grey shades at alpha 0.3, 0.5 and 0.7.
            txt1.setBackgroundColor(primaryColor);
            subscriptionText1.setTextColor(Color.parseColor("#787878"));
            txt1.setAlpha(0.3f);
            txt2.setBackgroundColor(primaryColor);
            subscriptionText2.setTextColor(Color.parseColor("#787878"));
            txt2.setAlpha(0.3f);
            txt3.setBackgroundColor(primaryColor);
            subscriptionText3.setTextColor(Color.parseColor("#787878"));
            txt3.setAlpha(0.3f);
        } else {
            // Only returnClass values 0, 1 and 2 set top bar labels here. Any other value leaves
            // the labels as they were.
            if (loginActivity.returnClass == 0) {
                topBar.setLabelsWithNext(getString(R.string.main), getString(R.string.select_plan), null);
            } else if (loginActivity.returnClass == 1) {
                topBar.setLabelsWithNext(getString(R.string.edit), getString(R.string.select_plan), null);
            } else if (loginActivity.returnClass == 2) {
                topBar.setLabelsWithNext(getString(R.string.save), getString(R.string.select_plan), null);
            }

            textViewLogin.setText(getString(R.string.login));
            // For a logged-out user the login text is styled as a link in the primary color and
            // loses any compound drawables.
            textViewLogin.setTextColor(ContextCompat.getColor(loginActivity, R.color.primary_color));
            textViewLogin.setTypeface(null, Typeface.NORMAL);
            textViewUserName.setText("");
            textViewLogin.setCompoundDrawables(null, null, null, null);
            textViewSignOut.setText(getString(R.string.signUp_title));

            view.findViewById(R.id.txt_info).setVisibility(View.VISIBLE);
            subscription1Frame.setClickable(false);
            subscription2Frame.setClickable(false);
            subscription3Frame.setClickable(false);

            int greyColor = ContextCompat.getColor(loginActivity, R.color.light_grey);
            firstSubscriptionLayout.setBackgroundColor(greyColor);
            secondSubscriptionLayout.setBackgroundColor(greyColor);
            thirdSubscriptionLayout.setBackgroundColor(greyColor);
            view.findViewById(R.id.txt_select_plan).setVisibility(View.GONE);

            txt1.setBackgroundColor(Color.parseColor("#B5B5B5"));
            subscriptionText1.setTextColor(Color.parseColor("#4B4B4B"));
            txt1.setAlpha(0.3f);
            txt2.setBackgroundColor(Color.parseColor("#979797"));
            subscriptionText2.setTextColor(Color.parseColor("#4B4B4B"));
            txt2.setAlpha(0.5f);
            txt3.setBackgroundColor(Color.parseColor("#797979"));
            subscriptionText3.setTextColor(Color.parseColor("#4B4B4B"));
            txt3.setAlpha(0.7f);

            // For returnClass 5 or 6 this screen is fully set up and then immediately replaced by
            // the login or sign-up screen.
            if (loginActivity.returnClass == 5) {
                loginActivity.showFragment(new LoginFragment());
            } else if (loginActivity.returnClass == 6) {
                loginActivity.showFragment(new SignUpFragment());
            }
        }
    }

    /**
     * Each entry is matched by planId against firstSku, secondSku and lastSku in that order, and
     * only the first match is written. For example, price "4.99" renders as bold "4.99/" followed
     * by the month string. Entries matching no SKU are ignored, and a null planId throws from
     * equals.
     */
    public final void setMonthTexts(List<MonthEntry> months) {
        for (MonthEntry m : months) {
            String id = m.planId;
            String amount = m.price;

            if (id.equals(loginActivity.subscriptionState.firstSku)) {
                subscriptionText1.setText(Html.fromHtml(new StringBuilder().append("<b>").append(amount).append("/</b>").append(getString(R.string.month)).toString()));
            } else if (id.equals(loginActivity.subscriptionState.secondSku)) {
                subscriptionText2.setText(Html.fromHtml(new StringBuilder().append("<b>").append(amount).append("/</b>").append(getString(R.string.month)).toString()));
            } else if (id.equals(loginActivity.subscriptionState.lastSku)) {
                subscriptionText3.setText(Html.fromHtml(new StringBuilder().append("<b>").append(amount).append("/</b>").append(getString(R.string.month)).toString()));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        boolean logout;
        Bundle args = getArguments();
        if (args != null) {
            logout = args.getBoolean("Logged Out", false);
        } else {
            logout = false;
        }
        if (logout) {
            topBar.setLabelsWithNext(getString(R.string.main),getString(R.string.select_plan), null);
        }
    }

    @Override
    public final void onClick(View v) {
        String planName;
        switch (v.getId()) {
            case R.id.first_subscription:
                planName = loginActivity.subscriptionState.getPlanName(loginActivity.subscriptionState.firstSku);
                loginActivity.subscriptionState.selection.planType = 1;
                loginActivity.subscriptionState.selection.name = planName;
                loginActivity.subscriptionState.selection.sku = loginActivity.subscriptionState.firstSku;
                loginActivity.purchaseFragment = CheckoutFragment.newInstance(loginActivity.getString(R.string.select_plan), loginActivity.finishAfterExceed);
                loginActivity.showFragment(loginActivity.purchaseFragment);
                break;
            case R.id.second_subscription:
                planName = loginActivity.subscriptionState.getPlanName(loginActivity.subscriptionState.secondSku);
                loginActivity.subscriptionState.selection.planType = 2;
                loginActivity.subscriptionState.selection.name = planName;
                loginActivity.subscriptionState.selection.sku = loginActivity.subscriptionState.secondSku;
                loginActivity.purchaseFragment = CheckoutFragment.newInstance(loginActivity.getString(R.string.select_plan), loginActivity.finishAfterExceed);
                loginActivity.showFragment(loginActivity.purchaseFragment);
                break;
            case R.id.third_subscription:
                planName = loginActivity.subscriptionState.getPlanName(loginActivity.subscriptionState.lastSku);
                loginActivity.subscriptionState.selection.planType = 3;
                loginActivity.subscriptionState.selection.name = planName;
                loginActivity.subscriptionState.selection.sku = loginActivity.subscriptionState.lastSku;
                loginActivity.purchaseFragment = CheckoutFragment.newInstance(loginActivity.getString(R.string.select_plan), loginActivity.finishAfterExceed);
                loginActivity.showFragment(loginActivity.purchaseFragment);
                break;
            case R.id.textViewLogin:
                if (UserSession.getInstance().email == null || UserSession.getInstance().email.isEmpty()) {
                    loginActivity.showFragment(new LoginFragment());
                }
                break;
            case R.id.textViewSignOut:
                loginActivity.showFragment(SignUpFragment.newInstance(getString(R.string.select_plan)));
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fromPage = args.getString("fromPage");
        }
    }
}
