/*
 * Shows a checkout screen for a count-limit subscription and starts the purchase or upgrade from
 * it. onCreate reads the source-page label and a flag from the arguments. onViewCreated then fills
 * in the user's current plan and expiration, the plan being bought, its monthly price and a
 * projected new expiration date. The source page decides where the plan comes from. Select-plan
 * and upgrade use the selection held in the host activity's subscriptionState, while manage-plan
 * and main derive it from the session's maxCount and write the matching product back into
 * selection.sku. The upgrade path also sends a SubscriptionUpgradeRequest and takes the new
 * expiration from its reply. The extend button and back navigation branch on the same source page,
 * and shared state lives in UserSession and the host LoginActivity.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.SubscriptionUpgradeRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.StringResponse;
import com.evsaro.counting.error.PlanNames;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CheckoutFragment extends Fragment
        implements View.OnClickListener, TopBarController.TopBarListener {

    /**
     * Read from the "fromEdit" argument. Only onBackClicked uses it, to choose the argument passed
     * to SubscribeFragment.newInstance.
     */
    private boolean fromEdit;

    /**
     * Label of the page that opened this screen, set only in onCreate. It is compared with the
     * select_plan, manage_plan, main and Upgrade string resources to choose the content, the
     * button action and the back target, so it must equal one of those texts exactly for any
     * branch to run.
     */
    private String fromPage;

    /**
     * Shows the monthly price as a bold "<price>/" followed by the month string. It is written in
     * onViewCreated and again by updatePriceText.
     */
    private DVTextView priceView;

    /**
     * Shows the projected expiration date of the plan being bought. Besides onViewCreated, the
     * upgrade request callback also writes it, after the network reply arrives.
     */
    DVTextView expirationDateView;

    /**
     * Looked up lazily inside each source-page branch of onViewCreated, which then sets its label.
     * If fromPage matches no branch, this stays null, though the view still gets its click
     * listener through the id loop.
     */
    private DVTextView extendButton;

    /**
     * Must be checked before onClick starts any purchase. Otherwise a warning dialog is shown
     * instead.
     */
    private CheckBox tosCheckBox;

    /**
     * Host activity cast in onCreateView. Every other method dereferences it, so it relies on
     * onCreateView having run first, as the fragment lifecycle ensures.
     */
    LoginActivity activity = null;

    /**
     * Caches the host before inflating. The cast throws ClassCastException if the fragment is
     * hosted by anything other than a LoginActivity.
     */
    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        activity = (LoginActivity) getActivity();

        return inflater.inflate(R.layout.new_fragment_checkout, container, false);
    }

    /**
     * Builds the whole screen in two stages. The first fills the current-plan and expiration lines
     * from the session subscription, including its grace-period rules. The second fills the
     * new-plan description, price, new expiration and button label according to fromPage. Click
     * listeners are attached last, for every source page.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The new controller is also stored on the activity. Its listener is set to this fragment,
        // so back and next presses reach onBackClicked and onNextClicked.
        TopBarController topBar = new TopBarController(view.findViewById(R.id.topBar));
        activity.topBar = topBar;

        // Labels are set only for a non-empty source page. The label at index 2 is hidden below in
        // every case.
        if (fromPage != null && !fromPage.isEmpty()) {
            topBar.setLabelsWithNext(fromPage, getString(R.string.checkout), null);
        }

        topBar.getLabel(2).setVisibility(View.INVISIBLE);
        topBar.listener = this;

        priceView = (DVTextView) view.findViewById(R.id.txtPriceCheckoutPlan);

        DVTextView firstStringView = (DVTextView) view.findViewById(R.id.firstStringPlan);

        DVTextView secondStringView = (DVTextView) view.findViewById(R.id.secondStringPlan);

        DVTextView thirdStringView = (DVTextView) view.findViewById(R.id.thirdStringPlan);

        expirationDateView = (DVTextView) view.findViewById(R.id.newPlanExpirationDate);

        tosCheckBox = (CheckBox) view.findViewById(R.id.checkboxTOS);

        // The account email comes from the session singleton, which is read throughout without
        // null checks.
        final DVTextView txtEmailExtendPage = (DVTextView) view.findViewById(R.id.txtEmailExtendPage);

        txtEmailExtendPage.setText(UserSession.getInstance().email);

        final DVTextView txtPlantaxtExtendPage = (DVTextView) view.findViewById(R.id.txtPlanExtendPage);
        final DVTextView txtExpirationExtendPage = (DVTextView) view.findViewById(R.id.txtExpirationExtendPage);

        DVTextView currentPlan = (DVTextView) view.findViewById(R.id.currentPlanCheckout);

        DVTextView selectedPlanValue = (DVTextView) view.findViewById(R.id.selectedPlanText);

        DVTextView newPlan = (DVTextView) view.findViewById(R.id.new_plan);

        currentPlan.setTypeface(currentPlan.getTypeface(), Typeface.BOLD);

        selectedPlanValue.setTypeface(selectedPlanValue.getTypeface(), Typeface.BOLD);

        newPlan.setTypeface(newPlan.getTypeface(), Typeface.BOLD);

        expirationDateView.setTypeface(expirationDateView.getTypeface(), Typeface.BOLD);

        // The price is display only. Purchases start from the extend button, not from the price.
        priceView.setClickable(false);

        // Fills the current-plan line and the expiration line. With no expiration date at all, the
        // final else shows the standard limit and removes the expiration line.
        if (UserSession.getInstance().subscription.expirationDate != null) {

            try {
                // Parsing here and in the grace-period branch can throw ParseException. The catch
                // below only prints it, so both lines then keep their layout text.
                final boolean isExpired = AppUtils.isExpired(UserSession.getInstance().subscription.expirationDate);

                if (!isExpired) {
                    // A count limit above 1000 means an unlimited plan
                    if (UserSession.getInstance().maxCount > 1000) {
                        txtPlantaxtExtendPage.setText(getString(R.string.unlimited));
                    } else {
                        txtPlantaxtExtendPage.setText(
                                getString(R.string.count_limit)
                                        + " "
                                        + UserSession.getInstance().maxCount
                                        + " "
                                        + getString(R.string.items_per_photo));
                    }

                    //regular style
                    txtPlantaxtExtendPage.setTypeface(null, Typeface.NORMAL);

                    // The expiration date is rendered bold and blue after the expiration_date
                    // label, using the display format from AppUtils.formatDate.
                    txtExpirationExtendPage.setText(Html.fromHtml(
                            getString(R.string.expiration_date) +
                                    " <font color='#007AFF'><b>" +
                                    AppUtils.formatDate(activity,
                                            UserSession.getInstance().subscription.expirationDate) +
                                    "</b>"));
                } else {
                    // An expired plan keeps showing its paid count limit only within bufferDays
                    // after the expiration date. With bufferDays null or zero, the user is shown
                    // straight away as a standard user.
                    if ((UserSession.getInstance().subscription.bufferDays != null)
                            && (UserSession.getInstance().subscription.bufferDays > 0)) {
                        // Today's date is formatted and then parsed with the same pattern as the
                        // expiration date, so both sides keep only the fields that pattern holds.
                        // If the pattern has only day, month and year, todayDate is today at
                        // midnight, which keeps the before() check from depending on the time of
                        // day.
                        String datePattern = AppUtils.getDateFormatPattern(activity);

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);

                        //Creating date from string, for comparing with today's date
                        String currentDateString = simpleDateFormat.format(new Date());

                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(datePattern, Locale.getDefault());
                        Date todayDate = simpleDateFormat2.parse(currentDateString);

                        // The stored expiration value is turned into a Date by AppUtils, so it can
                        // be shifted by bufferDays and compared with todayDate.
                        Date lastItemCountDate = AppUtils.parseFormattedDate(activity, UserSession.getInstance().subscription.expirationDate);

                        // This is the end of the grace period. For example, an expiration on the
                        // 10th with bufferDays 5 gives the 15th.
                        Date lastItemCountPlusToleranceDate = AppUtils.addDays(lastItemCountDate, UserSession.getInstance().subscription.bufferDays);

                        //The grace period after the expiration date has already ended
                        if (lastItemCountPlusToleranceDate.before(todayDate)) {
                            // Built here because only the branch below bufferDays shows it. There
                            // it replaces the plan line, unlike the later branch, which puts it in
                            // the expiration line.
                            final String expiredOnString =
                                    getString(R.string.expired_on)
                                            + " <font color='#EE0000'>"
                                            + AppUtils.formatDate(activity, UserSession.getInstance().subscription.expirationDate)
                                            + "</font>";

                            if (UserSession.getInstance().maxCount > 1000) {
                                txtPlantaxtExtendPage.setText(getString(R.string.unlimited));
                            } else {
                                txtPlantaxtExtendPage.setText(
                                        getString(R.string.count_limit)
                                                + " "
                                                + UserSession.getInstance().maxCount
                                                + " "
                                                + getString(R.string.items_per_photo));
                            }

                            // This is the day count between today and the expiration date. At or
                            // above bufferDays, the plan line shows the standard limit and the
                            // expiration line is removed. Below it, the red "expired on" text goes
                            // into the plan line itself.
                            final int daysBetweenTodayAndLastItem =
                                    AppUtils.daysBetween(todayDate, lastItemCountDate);

                            if (daysBetweenTodayAndLastItem >= UserSession.getInstance().subscription.bufferDays) {
                                txtExpirationExtendPage.setText("");
                                txtExpirationExtendPage.setVisibility(View.GONE);
                                txtPlantaxtExtendPage.setText(getString(R.string.standard_user_count_limit));
                                txtPlantaxtExtendPage.setTypeface(null, Typeface.BOLD);
                            } else {
                                txtPlantaxtExtendPage.setText(Html.fromHtml(expiredOnString));
                            }
                        } else {
                            // Here the day count is taken against the end of the grace period, not
                            // the expiration date. A count up to bufferDays keeps the paid limit in
                            // the plan line and the red "expired on" text in the expiration line.
                            // Any larger count falls back to the standard limit.
                            final int daysBetweenTodayAndLastItem =
                                    AppUtils.daysBetween(todayDate, lastItemCountPlusToleranceDate);

                            //Still within the grace period after the expiration date
                            if (daysBetweenTodayAndLastItem <= UserSession.getInstance().subscription.bufferDays) {
                                final String expiredOnString =
                                        getString(R.string.expired_on)
                                                + " <font color='#EE0000'>"
                                                + AppUtils.formatDate(activity, UserSession.getInstance().subscription.expirationDate)
                                                + "</font>";

                                if (UserSession.getInstance().maxCount > 1000) {
                                    txtPlantaxtExtendPage.setText(getString(R.string.unlimited));
                                } else {
                                    txtPlantaxtExtendPage.setText(
                                            getString(R.string.count_limit)
                                                    + " "
                                                    + UserSession.getInstance().maxCount
                                                    + " "
                                                    + getString(R.string.items_per_photo));
                                }

                                //regular style
                                txtPlantaxtExtendPage.setTypeface(null, Typeface.NORMAL);

                                // Here the red expiration date goes in the expiration line, which
                                // is made visible, while the plan line above keeps the paid limit
                                // in regular style.
                                txtExpirationExtendPage.setText(Html.fromHtml(expiredOnString));
                                txtExpirationExtendPage.setVisibility(View.VISIBLE);

                            } else {
                                // Past the grace-period count, the display falls back exactly as
                                // for a subscription without an expiration date.
                                txtPlantaxtExtendPage.setText(getString(R.string.standard_user_count_limit));
                                txtPlantaxtExtendPage.setTypeface(null, Typeface.BOLD);
                                txtExpirationExtendPage.setText("");
                                txtExpirationExtendPage.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // With no buffer, an expired plan is shown straight away as the standard
                        // limit, and the expiration line is removed.
                        txtPlantaxtExtendPage.setText(getString(R.string.standard_user_count_limit));
                        txtPlantaxtExtendPage.setTypeface(null, Typeface.BOLD);
                        txtExpirationExtendPage.setText("");
                        txtExpirationExtendPage.setVisibility(View.GONE);
                    }
                }
            } catch (ParseException e) {
                // A parse failure is only logged. The plan and expiration lines are left as they
                // were, and the rest of the method still runs.
                e.printStackTrace();
            }
        } else {
            // Without an expiration date the user is treated as standard. The expiration line is
            // removed from the layout with GONE rather than only blanked.
            txtPlantaxtExtendPage.setText(getString(R.string.standard_user_count_limit));
            txtPlantaxtExtendPage.setTypeface(null, Typeface.BOLD);
            txtExpirationExtendPage.setText("");
            txtExpirationExtendPage.setVisibility(View.GONE);
        }

        // fromPage is dereferenced here without a null check, so it must have been set through
        // newInstance. A value matching none of the four resources leaves the description, price,
        // new expiration and button label untouched.
        if (fromPage.equals(getString(R.string.select_plan))) {

            // The price comes from the product already chosen on the select-plan page and stored
            // in subscriptionState.selection.
            String formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.selection.sku);

            // Plan types 1, 2 and 3 map to the 100-item, 500-item and unlimited descriptions. Any
            // other value leaves the three description views with their layout text.
            switch (activity.subscriptionState.selection.planType) {
                case 1: {
                    firstStringView.setText(getString(R.string.count_up_to));
                    secondStringView.setText(getString(R.string.items_100));
                    secondStringView.setTypeface(secondStringView.getTypeface(), Typeface.BOLD);
                    thirdStringView.setText(getString(R.string.per_picture));
                    break;
                }
                case 2: {
                    firstStringView.setText(getString(R.string.count_up_to));
                    secondStringView.setText(getString(R.string.items_500));
                    secondStringView.setTypeface(secondStringView.getTypeface(), Typeface.BOLD);
                    thirdStringView.setText(getString(R.string.per_picture));
                    break;
                }
                case 3: {
                    firstStringView.setText(getString(R.string.limitless));
                    firstStringView.setTypeface(null, Typeface.BOLD);
                    secondStringView.setText(getString(R.string.on_items));
                    thirdStringView.setText(getString(R.string.per_picture));
                    break;
                }
            }

            // A price text such as "4.99" gives a bold "4.99/" followed by the month string. The
            // same format is used in every branch and in updatePriceText.
            priceView.setText(Html.fromHtml("<b>" + formattedAmount + "/</b>" + getString(R.string.month)));

            // A new subscription runs from today. If AppUtils reports 30 days for the current
            // month, a purchase on 5 April shows 5 May.
            Date newExpirationDate = AppUtils.addDays(new Date(), AppUtils.getDaysInCurrentMonth());

            String datePattern = AppUtils.getDateFormatPattern(activity);

            // Only the fields in the AppUtils pattern are shown, so a time part of the computed
            // date is not displayed.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
            String newExpDateString = simpleDateFormat.format(newExpirationDate);

            expirationDateView.setText(newExpDateString);

            if (extendButton == null) {
                extendButton = (DVTextView) view.findViewById(R.id.btnExtend);
            }

            // On this path the button reads "continue to payment" at 17sp, while the other paths
            // keep the layout's text size.
            extendButton.setText(getString(R.string.continue_to_payment));
            extendButton.setTextSize(17f);

        } else if (fromPage.equals(getString(R.string.manage_plan)) || fromPage.equals(getString(R.string.main))) {

            String formattedAmount;

            // The extension price and product follow the user's current count limit. Any limit
            // other than 100 or 500, including values above 1000, is treated as unlimited. The
            // product is also written into selection.sku, so the selection matches the price
            // shown.
            switch (UserSession.getInstance().maxCount) {
                case 100: {
                    formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.firstSku);
                    activity.subscriptionState.selection.sku = activity.subscriptionState.firstSku;
                    firstStringView.setText(getString(R.string.count_up_to));
                    secondStringView.setText(getString(R.string.items_100));
                    secondStringView.setTypeface(secondStringView.getTypeface(), Typeface.BOLD);
                    thirdStringView.setText(getString(R.string.per_picture));
                    break;
                }
                case 500: {
                    formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.secondSku);
                    activity.subscriptionState.selection.sku = activity.subscriptionState.secondSku;
                    firstStringView.setText(getString(R.string.count_up_to));
                    secondStringView.setText(getString(R.string.items_500));
                    secondStringView.setTypeface(secondStringView.getTypeface(), Typeface.BOLD);
                    thirdStringView.setText(getString(R.string.per_picture));
                    break;
                }
                default: {
                    formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.lastSku);
                    activity.subscriptionState.selection.sku = activity.subscriptionState.lastSku;
                    firstStringView.setText(getString(R.string.limitless));
                    firstStringView.setTypeface(null, Typeface.BOLD);
                    secondStringView.setText(getString(R.string.on_items));
                    thirdStringView.setText(getString(R.string.per_picture));
                    break;
                }
            }

            priceView.setText(Html.fromHtml("<b>" + formattedAmount + "/</b>" + getString(R.string.month)));

            if (extendButton == null) {
                extendButton = (DVTextView) view.findViewById(R.id.btnExtend);
            }

            // Extending keeps the current plan, so the button reads as an extension rather than a
            // purchase.
            extendButton.setText(getString(R.string.extend_action));

            // updatePriceText applies the same maxCount switch as just above, so it rewrites
            // priceView from firstSku, secondSku or lastSku.
            if (activity.extendPlanFromPopup) {
                updatePriceText();
            }

            // An extension adds the current month's day count to the existing expiration date, not
            // to today. A null or zero expiration date leaves expirationDateView with its layout
            // text.
            try {
                String datePattern = AppUtils.getDateFormatPattern(activity);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);

                if (null != UserSession.getInstance().subscription.expirationDate
                        && 0 != UserSession.getInstance().subscription.expirationDate) {

                    // The expiration value is formatted with AppUtils.formatDate and parsed back
                    // with the pattern. This yields a Date holding only the pattern's fields
                    // before the days are added.
                    Date expiringDate = simpleDateFormat.parse(AppUtils.formatDate(activity, UserSession.getInstance().subscription.expirationDate));

                    Date newExpirationDate = AppUtils.addDays(expiringDate, AppUtils.getDaysInCurrentMonth());

                    simpleDateFormat = new SimpleDateFormat(datePattern);

                    String newExpDateString = simpleDateFormat.format(newExpirationDate);
                    expirationDateView.setText(newExpDateString);

                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else if (fromPage.equals(getString(R.string.Upgrade))) {

            // As in the select-plan branch, the price and plan come from the product stored in
            // subscriptionState.selection.
            String formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.selection.sku);

            // An upgrade targets the 100-item plan (from the standard limit), the 500-item or the
            // unlimited plan. Other plan types leave the description views unchanged.
            switch (activity.subscriptionState.selection.planType) {
                case 1: {
                    firstStringView.setText(getString(R.string.count_up_to));
                    secondStringView.setText(getString(R.string.items_100));
                    thirdStringView.setText(getString(R.string.per_picture));

                    secondStringView.setTypeface(null, Typeface.BOLD);
                    break;
                }
                case 2: {
                    firstStringView.setText(getString(R.string.count_up_to));
                    secondStringView.setText(getString(R.string.items_500));
                    thirdStringView.setText(getString(R.string.per_picture));

                    secondStringView.setTypeface(null, Typeface.BOLD);
                    break;
                }
                case 3: {
                    firstStringView.setText(getString(R.string.limitless));
                    secondStringView.setText(getString(R.string.on_items));
                    thirdStringView.setText(getString(R.string.per_picture));

                    firstStringView.setTypeface(null, Typeface.BOLD);
                    secondStringView.setTypeface(null, Typeface.NORMAL);
                    break;
                }
            }

            priceView.setText(Html.fromHtml("<b>" + formattedAmount + "/</b>" + getString(R.string.month)));

            // The plan name sent to the server is derived from the selected product by PlanNames,
            // together with the current session id.
            String selectedPlan = PlanNames.getPlanName(activity.subscriptionState.selection.sku);

            String sessId = UserSession.getInstance().sessionId;

            // Without a network connection the request is skipped and a dialog is shown. The
            // expiration view then keeps its layout text, but the button and listener setup below
            // still runs.
            if (!AppUtils.isNetworkAvailable(activity)) {
                DialogHelper.showDialog(getActivity(),
                        getString(R.string.no_internet_connection_message1),
                        getString(R.string.no_internet_connection_message2),
                        true);
            } else {
                // The reply sets the new expiration date only through the callback. Until it
                // arrives, expirationDateView shows the layout's text.
                final RequestWrapper requestWrapper = new RequestWrapper(
                        new SubscriptionUpgradeRequest(sessId, selectedPlan));

                activity.apiService
                        .execute(requestWrapper, new ResultCallback() {
                            @Override
                            public final void onResult(BaseResponse response, Throwable error) {

                                // A null response is ignored and the error argument is not read. A
                                // non-null response is cast to StringResponse, and its Value must
                                // be a whole number of days, since Integer.valueOf throws
                                // NumberFormatException otherwise.
                                if (response != null) {
                                    StringResponse stringResponse = (StringResponse) response;

                                    if (!stringResponse.HasError) {

                                        String planDuration = stringResponse.Value;
                                        String datePattern = AppUtils.getDateFormatPattern(activity);

                                        // The new expiration counts from today, not from the
                                        // current expiration. A Value of "30" on 5 April shows 5
                                        // May in the AppUtils pattern.
                                        Date newExpirationDate = AppUtils
                                                .addDays(new Date(), Integer.valueOf(planDuration));

                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);

                                        String newExpDateString = simpleDateFormat.format(newExpirationDate);
                                        expirationDateView.setText(newExpDateString);
                                    }
                                }
                            }

                        });
            }

            if (extendButton == null) {
                extendButton = (DVTextView) view.findViewById(R.id.btnExtend);
            }
            extendButton.setText(getString(R.string.Upgrade));

            // On the upgrade path the renewal message view shows the upgrade text instead of its
            // layout text.
            DVTextView messageRenewTextView = (DVTextView) view.findViewById(R.id.messageRenewal);
            messageRenewTextView.setText(getResources().getString(R.string.upgrade_text));
        }

        // All three clickable views are wired for every source page, and onClick tells them apart
        // by view id. Each id must exist in the layout, since findViewById returning null would
        // fail on setOnClickListener.
        int[] ids = new int[] {
                R.id.termsOfServiceTextView,
                R.id.privacyPolicyTextView,
                R.id.btnExtend
        };
        for (int id : ids) {
            View v = view.findViewById(id);
            v.setOnClickListener(this);
        }
    }

    /**
     * Arguments are read here, which runs before onCreateView and onViewCreated, so fromPage is
     * ready when the views are built. Without arguments, fromPage stays null and fromEdit stays
     * false.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            fromPage = args.getString("fromPage");
            fromEdit = args.getBoolean("fromEdit", false);
        }
    }

    /**
     * Re-derives the monthly price from the session's maxCount: 100 uses firstSku, 500 uses
     * secondSku and any other value uses lastSku. Unlike the manage-plan branch, it does not
     * update selection.sku. It needs activity and priceView, so it must be called after
     * onViewCreated.
     */
    public final void updatePriceText() {

        switch (UserSession.getInstance().maxCount) {

            case 100: {

                String formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.firstSku);

                priceView.setText(Html.fromHtml("<b>" + formattedAmount + "/</b>"
                        + getString(R.string.month)));
                break;
            }

            case 500: {

                String formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.secondSku);

                priceView.setText(Html.fromHtml("<b>" + formattedAmount + "/</b>"
                        + getString(R.string.month)));
                break;
            }

            default: {

                String formattedAmount = activity.subscriptionState.getPriceText(activity.subscriptionState.lastSku);

                priceView.setText(Html.fromHtml("<b>" + formattedAmount + "/</b>"
                        + getString(R.string.month)));
                break;
            }
        }

    }

    /**
     * For the extend button, the network check comes first, then the terms checkbox, then the
     * choice of action by source page. The terms and privacy views open their fragments without
     * either check.
     */
    @Override
    public final void onClick(final View v) {

        switch (v.getId()) {
            case R.id.btnExtend: {

                if (!AppUtils.isNetworkAvailable(activity)) {

                    DialogHelper.showDialog(getActivity(),
                            getString(R.string.no_internet_connection_message1),
                            getString(R.string.no_internet_connection_message2),
                            true);
                    return;
                }

                // Select-plan and any other source page except Upgrade, such as manage_plan or
                // main, call launchPurchaseFlow. A RemoteException from that call is only printed,
                // so the screen stays as it is.
                if (tosCheckBox.isChecked()) {

                    if (fromPage.equals(getString(R.string.select_plan))) {
                        try {
                            activity.launchPurchaseFlow();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    } else if (fromPage.equals(getString(R.string.Upgrade))) {
                        // An upgrade skips the purchase flow and calls handlePurchase directly,
                        // with a null first argument and the flags true and false.
                        activity.handlePurchase(null, true, false);
                    } else {
                        try {
                            activity.launchPurchaseFlow();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // The warning dialog has an empty title and only the agreement message.
                    DialogHelper.showDialog(getActivity(),
                            "",
                            getString(R.string.checkbox_agree_warning),
                            true);
                }
                break;
            }
            // Opens the terms screen with the checkout label and the source page. An empty or null
            // source page is passed as null.
            case R.id.termsOfServiceTextView: {

                String argument;

                if (fromPage == null || fromPage.length() <= 0) {
                    argument = null;
                } else {
                    argument = fromPage;
                }

                TermsOfServiceFragment fragment = (TermsOfServiceFragment) TermsOfServiceFragment.newInstance(
                        getString(R.string.checkout),
                        argument);

                activity.showFragment(fragment);
                break;
            }
            // Same as the terms case: the checkout label and the source page are passed, with an
            // empty source page sent as null.
            case R.id.privacyPolicyTextView: {

                String argument;
                if (fromPage == null || fromPage.length() <= 0) {
                    argument = null;
                } else {
                    argument = fromPage;
                }

                PrivacyPolicyFragment privacyFragment = (PrivacyPolicyFragment) PrivacyPolicyFragment.newInstance(
                        getString(R.string.checkout),
                        argument);

                activity.showFragment(privacyFragment);
                break;
            }
        }
    }

    /**
     * Returns to the screen matching fromPage. From main, the activity is finished only when
     * extendPlanFromPopup is set, and otherwise nothing happens. A source page matching none of
     * the four labels also does nothing.
     */
    @Override
    public final void onBackClicked() {

        if (fromPage.equals(getString(R.string.main))) {
            // Opened from the main page: close the activity when extending from the popup.
            if (activity.extendPlanFromPopup) {
                activity.finish();
            }
        } else if (fromPage.equals(getString(R.string.select_plan))) {
            SubscribeFragment subscribeFragment;

            if (fromEdit) {
                // When fromEdit is set, SubscribeFragment receives "CountFragment" as its source.
                // Otherwise it receives null.
                subscribeFragment = SubscribeFragment.newInstance("CountFragment");
            } else {
                subscribeFragment = SubscribeFragment.newInstance(null);
            }

            activity.showFragment(subscribeFragment);
        } else if (fromPage.equals(getString(R.string.manage_plan))) {
            ManagePlanFragment manageFragment = new ManagePlanFragment();

            activity.showFragment(manageFragment);
        } else if (fromPage.equals(getString(R.string.Upgrade))) {
            activity.showCountLimitFragment();
        }
    }

    /**
     * Left empty, so the top bar's next action has no effect on this screen.
     */
    @Override
    public final void onNextClicked() {}

    /**
     * Stores both values in the arguments bundle, which onCreate reads back. The fromAccount value
     * is stored under the "fromEdit" key.
     */
    public static CheckoutFragment newInstance(String fromPage, boolean fromAccount) {
        Bundle b = new Bundle();

        CheckoutFragment checkoutFragment = new CheckoutFragment();
        b.putString("fromPage", fromPage);
        b.putBoolean("fromEdit", fromAccount);
        checkoutFragment.setArguments(b);
        return checkoutFragment;
    }
}
