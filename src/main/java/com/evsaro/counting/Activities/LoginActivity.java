/*
 * Runs the account and subscription screen: it picks which fragment to show from the starting
 * intent's flags, connects to the Play billing service, and keeps the signed-in user's plan limits
 * in step with both the store and the server. A purchase moves from launchPurchaseFlow through
 * purchaseListener into handlePurchase, which posts it to the server, stores the returned plan and
 * then consumes the store item. When setup finishes, an inventory query replays any owned items
 * through the same handlePurchase path. syncAccountStatus refreshes the profile and plan from the
 * server. Every path writes the same values to both UserSession and the MainActivity.currentUser
 * JSON, then persists them with Preferences.saveAccount.
 */
package com.evsaro.counting.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.api.model.SubscriptionPurchaseRequest;
import com.evsaro.counting.api.model.UnlockDeviceRequest;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.data.model.LicenseDetails;
import com.evsaro.counting.data.model.PlanInfo;
import com.evsaro.counting.error.BillingHelper;
import com.evsaro.counting.error.BillingConnection;
import com.evsaro.counting.error.InventoryQuery;
import com.evsaro.counting.error.BillingInventory;
import com.evsaro.counting.error.BillingResult;
import com.evsaro.counting.error.MonthEntry;
import com.evsaro.counting.error.PlanNames;
import com.evsaro.counting.error.Purchase;
import com.evsaro.counting.fragments.AccountInfoFragment;
import com.evsaro.counting.fragments.CheckoutFragment;
import com.evsaro.counting.fragments.LoginFragment;
import com.evsaro.counting.fragments.ManagePlanFragment;
import com.evsaro.counting.fragments.MyInfoFragment;
import com.evsaro.counting.fragments.SignUpFragment;
import com.evsaro.counting.fragments.SubscribeFragment;
import com.evsaro.counting.fragments.UpgradeFragment;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments call back into this activity through its public fields and final methods. The boolean
 * flags record which intent opened the screen, and the end of handlePurchase or syncAccountStatus
 * reads them to decide whether to finish or to show another fragment.
 */
public class LoginActivity extends Activity {

    public TopBarController topBar;
    /**
     * Kept so that the inventory callback can refresh its price text once store details arrive. It
     * is replaced on every selectPlan call.
     */
    public CheckoutFragment purchaseFragment;
    /**
     * Holds the three plan SKUs, their store details and the user's current selection. It is
     * created once in onCreate, before billing setup starts, because the setup and inventory
     * callbacks read its SKU fields.
     */
    public PlanNames subscriptionState;
    public SubscribeFragment subscribeFragment;
    public ManagePlanFragment managePlanFragment;
    public ApiService apiService;
    /**
     * Set when the screen was opened because a count went over the plan limit. After the next
     * purchase response, handlePurchase finishes the activity and clears the flag.
     */
    public boolean finishAfterExceed = false;
    public boolean savePrefSelectPlan = false;
    public boolean extendPlanFromPopup = false;

    private AccountInfoFragment signInFragment;
    private UpgradeFragment countLimitFragment;
    private MyInfoFragment myInfoFragment;


    /**
     * Each of these one-shot flags is set in onCreate from a matching intent extra. A server
     * callback clears it when it decides to finish or navigate, so each flag applies to only one
     * response.
     */
    public boolean noAccountSignUp = false;
    public boolean noAccountLogin = false;
    public boolean savePrefLogin = false;
    public boolean savePrefSignup = false;
    public boolean countExceed100 = false;
    public boolean countExceed500 = false;
    /**
     * Read from the required "class_name" extra. syncAccountStatus finishes straight away for the
     * values 5 and 6 (6 only on its error path) and resets the value to 0.
     */
    public int returnClass;
    public boolean isFromEdit;
    public boolean isLoggedOut;

    /**
     * Created in onCreate with the key chosen for the app variant. The fields of this helper
     * object are also driven directly by onCreate, launchPurchaseFlow and onDestroy.
     */
    private BillingHelper billingHelper;

    /**
     * Compared against both the store's BillingResult.response and the server's
     * PlanInfo.ErrorCode, so each value picks a dialog in purchaseListener and a branch in
     * handlePurchase.
     */
    private static final int RESULT_NET_API_ERROR = 2;
    private static final int RESULT_IAP_API_ERROR = 4;
    /**
     * Written as the grace period on every plan that is derived locally from a store purchase,
     * before the server sends its own values.
     */
    private static final int BUFFER_DAYS = 2;

    /**
     * The onCreate switch on the app_ws_identity resource picks exactly one of these keys.
     */
    private static final String LOGS_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY_LOGS";
    private static final String RODS_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY_RODS";
    private static final String PIPES_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY_PIPES";
    private static final String CLUSTERS_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY_CLUSTERS";
    private static final String THINGS_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY_THINGS";

    /**
     * Warns only when the lock time is non-zero and lies more than two days past the present. For
     * example, a lock time five days ahead gives now plus two days, which is still before it, so
     * the dialog shows; a lock time one day ahead shows nothing.
     */
    private void showLockError(long lockTime) {
        if (0 != lockTime && AppUtils.addDays(new Date(), 2).before(AppUtils.ticksToDate(lockTime))) {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.lock_error))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();

            alert.show();
        }
    }

    /**
     * Called when the billing setup finishes; queries the inventory for the plan SKUs.
     */
    BillingHelper.SetupListener setupListener = new BillingHelper.SetupListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
            // Only a failed setup stops here. A success goes on to query the store for all three
            // plan SKUs so that owned items and prices can be loaded.
            Log.d("app", "setup finished :" + result.response);

            if (result.isFailure()) {
                return;
            }
            // The list order, first, second and last, matches plan numbers 1 to 3 in selectPlan
            // and the order of monthEntries filled in later.
            final List<String> skuList = new ArrayList<>();

            skuList.add(subscriptionState.firstSku);
            skuList.add(subscriptionState.secondSku);
            skuList.add(subscriptionState.lastSku);

            // These steps follow the helper's own query sequence inline: check the helper is not
            // disposed, check setup is done, then mark an async operation as started before the
            // worker thread runs.
            BillingHelper helper = billingHelper;
            BillingHelper.InventoryListener listener = inventoryListener;
            // The Handler is created on the calling thread so that InventoryQuery can post
            // inventoryListener back to it when the query ends.
            Handler handler = new Handler();
            helper.checkNotDisposed();
            helper.checkSetupDone("queryInventory");
            helper.flagStartAsync("refresh inventory");
            new Thread(new InventoryQuery(helper, skuList, listener, handler)).start();
        }
    };

    /**
     * Used to retrieve info about a skuList from Play Store actual product list
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

        // Runs after the background inventory query. For a logged-in user, each owned plan SKU is
        // turned into local limits and replayed to the server. Then, if details for all three SKUs
        // are present, prices are pushed into whichever plan fragments are visible.
        @Override
        public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {


            if (!result.isFailure()) {
                // Owned items are replayed only for a logged-in session, because handlePurchase
                // sends the session id with the request.
                if (UserSession.getInstance().loggedIn) {
                    // The three owned-SKU blocks below are identical except for the SKU they
                    // check. If more than one SKU is owned, each one triggers its own server call,
                    // and the local values written last win until the server replies.
                    if (inventory.hasPurchase(subscriptionState.firstSku)) {
                        Log.d("app", "hasPurchase first");
                        Purchase ret = inventory.getPurchase(subscriptionState.firstSku);
                        PlanInfo plan = new PlanInfo();

                        // Maps the store SKU to a per-photo item limit. For example,
                        // "second_type_subscription" gives 500. The last plan gives
                        // Integer.MAX_VALUE, which the label code treats as above 1000, and any
                        // other SKU falls back to 10.
                        switch (ret.sku) {
                            case "first_type_subscription":
                                plan.MaxItemsPerCount = 100;
                                break;
                            case "second_type_subscription":
                                plan.MaxItemsPerCount = 500;
                                break;
                            case "last_type_subscription":
                                plan.MaxItemsPerCount = Integer.MAX_VALUE;
                                break;

                            default:
                                plan.MaxItemsPerCount = 10;
                                break;
                        }

                        // The local plan starts today and runs for as many days as next month has.
                        // With a 30-day next month, the expiration lands 30 days after today.
                        plan.StartDate = AppUtils.dateToTicks(AppUtils.getTodayDate(LoginActivity.this));
                        plan.NumberOfDays = AppUtils.getDaysInNextMonth();
                        plan.BufferDays = BUFFER_DAYS;


                        Preferences.putJson(MainActivity.currentUser, "maxCount", plan.MaxItemsPerCount);
                        UserSession.getInstance().maxCount = plan.MaxItemsPerCount;

                        // The expiration is stored as Unix seconds in both the cached account JSON
                        // and the session. Later label code formats and compares this stored
                        // value.
                        Date expirationDate = AppUtils.addDays(AppUtils.ticksToDate(plan.StartDate), (int) plan.NumberOfDays);
                        Preferences.putJson(MainActivity.currentUser, "expirationDate", AppUtils.dateToUnixSeconds(expirationDate));
                        UserSession.getInstance().subscription.expirationDate = AppUtils.dateToUnixSeconds(expirationDate);

                        Preferences.putJson(MainActivity.currentUser, "bufferDays", plan.BufferDays);
                        UserSession.getInstance().subscription.bufferDays = plan.BufferDays;

                        // Persists the edited currentUser JSON. Without this, the new limits would
                        // last only as long as the in-memory session.
                        Preferences.saveAccount(LoginActivity.this, MainActivity.currentUser);

                        Log.d("json", "updateCacheAfterResponse:::: " + MainActivity.currentUser.toString());

                        // Passes finishAfter false so the screen refreshes instead of closing, and
                        // isPurchase true so the server gets the purchase token and the item is
                        // consumed once the server accepts it.
                        handlePurchase(ret, false, true);
                    }

                    if (inventory.hasPurchase(subscriptionState.secondSku)) {
                        Log.d("app", "hasPurchase second");
                        Purchase ret = inventory.getPurchase(subscriptionState.secondSku);
                        PlanInfo plan = new PlanInfo();

                        switch (ret.sku) {
                            case "first_type_subscription":
                                plan.MaxItemsPerCount = 100;
                                break;
                            case "second_type_subscription":
                                plan.MaxItemsPerCount = 500;
                                break;
                            case "last_type_subscription":
                                plan.MaxItemsPerCount = Integer.MAX_VALUE;
                                break;
                            default:
                                plan.MaxItemsPerCount = 10;
                                break;
                        }

                        plan.StartDate = AppUtils.dateToTicks(AppUtils.getTodayDate(LoginActivity.this));
                        plan.NumberOfDays = AppUtils.getDaysInNextMonth();
                        plan.BufferDays = BUFFER_DAYS;


                        Preferences.putJson(MainActivity.currentUser, "maxCount", plan.MaxItemsPerCount);
                        UserSession.getInstance().maxCount = plan.MaxItemsPerCount;

                        Date expirationDate = AppUtils.addDays(AppUtils.ticksToDate(plan.StartDate), (int) plan.NumberOfDays);
                        Preferences.putJson(MainActivity.currentUser, "expirationDate", AppUtils.dateToUnixSeconds(expirationDate));
                        UserSession.getInstance().subscription.expirationDate = AppUtils.dateToUnixSeconds(expirationDate);

                        Preferences.putJson(MainActivity.currentUser, "bufferDays", plan.BufferDays);
                        UserSession.getInstance().subscription.bufferDays = plan.BufferDays;

                        Preferences.saveAccount(LoginActivity.this, MainActivity.currentUser);

                        Log.d("json", "updateCacheAfterResponse:::: " + MainActivity.currentUser.toString());

                        handlePurchase(ret, false, true);

                    }

                    if (inventory.hasPurchase(subscriptionState.lastSku)) {
                        Log.d("app", "hasPurchase last");
                        Purchase ret = inventory.getPurchase(subscriptionState.lastSku);
                        PlanInfo plan = new PlanInfo();

                        switch (ret.sku) {
                            case "first_type_subscription":
                                plan.MaxItemsPerCount = 100;
                                break;
                            case "second_type_subscription":
                                plan.MaxItemsPerCount = 500;
                                break;
                            case "last_type_subscription":
                                plan.MaxItemsPerCount = Integer.MAX_VALUE;
                                break;
                            default:
                                plan.MaxItemsPerCount = 10;
                                break;
                        }

                        plan.StartDate = AppUtils.dateToTicks(AppUtils.getTodayDate(LoginActivity.this));
                        plan.NumberOfDays = AppUtils.getDaysInNextMonth();
                        plan.BufferDays = BUFFER_DAYS;


                        Preferences.putJson(MainActivity.currentUser, "maxCount", plan.MaxItemsPerCount);
                        UserSession.getInstance().maxCount = plan.MaxItemsPerCount;

                        Date expirationDate = AppUtils.addDays(AppUtils.ticksToDate(plan.StartDate), (int) plan.NumberOfDays);
                        Preferences.putJson(MainActivity.currentUser, "expirationDate", AppUtils.dateToUnixSeconds(expirationDate));
                        UserSession.getInstance().subscription.expirationDate = AppUtils.dateToUnixSeconds(expirationDate);

                        Preferences.putJson(MainActivity.currentUser, "bufferDays", plan.BufferDays);
                        UserSession.getInstance().subscription.bufferDays = plan.BufferDays;

                        Preferences.saveAccount(LoginActivity.this, MainActivity.currentUser);

                        Log.d("json", "updateCacheAfterResponse:::: " + MainActivity.currentUser.toString());

                        handlePurchase(ret, false, true);

                    }
                }

                // Prices are published only when all three SKUs have details, so monthEntries
                // always holds exactly three entries in plan order.
                if (inventory.hasDetails(subscriptionState.firstSku) && inventory.hasDetails(subscriptionState.secondSku) && inventory.hasDetails(subscriptionState.lastSku)) {
                    List<MonthEntry> monthTexts = new ArrayList<>();
                    monthTexts.add(inventory.getSkuDetails(subscriptionState.firstSku));
                    monthTexts.add(inventory.getSkuDetails(subscriptionState.secondSku));
                    monthTexts.add(inventory.getSkuDetails(subscriptionState.lastSku));

                    subscriptionState.monthEntries = monthTexts;

                    // Only fragments that exist and are visible are updated. Hidden ones read
                    // subscriptionState.monthEntries when they are shown again.
                    if (subscribeFragment != null && subscribeFragment.isVisible())
                        subscribeFragment.setMonthTexts(subscriptionState.monthEntries);
                    if (countLimitFragment != null && countLimitFragment.isVisible())
                        countLimitFragment.updatePlanInfo();
                    if (purchaseFragment != null && purchaseFragment.isVisible())
                        purchaseFragment.updatePriceText();
                }
            } else {
                Log.d("app", "onQueryInventoryFinished failure");

            }
        }
    };

    /**
     * The result of consuming a purchased item after the server has recorded it. The outcome is
     * only logged, and the return on a null helper covers a callback that arrives after onDestroy
     * has torn billing down.
     */
    BillingHelper.DonationListener donationListener = new BillingHelper.DonationListener() {
        @Override
        public void onConsumeFinished(BillingResult result) {
            if (billingHelper == null)
                return;
            if (result.isSuccess()) {

                Log.d("app", "Thank you for your donation!");


            } else {
                Log.d("app", "handle error! " + result.response);
            }

        }
    };

    /**
     * Callback for when a purchase is finished
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        // The store purchase result arrives here through onActivityResult and
        // BillingHelper.handleActivityResult, or directly from the failure paths in
        // launchPurchaseFlow.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase pr) {
            if (result.isFailure()) {
                Log.d("app", "Error purchasing: " + result);
                // Only four response codes get a dialog. Any other failure, including the negative
                // codes built in launchPurchaseFlow, is only logged, and the user stays on the
                // current fragment.
                switch (result.response) {
                    case RESULT_NET_API_ERROR:
                        AlertDialog alert = new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.error_iap_4))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                    }
                                }).show();
                        break;

                    case RESULT_IAP_API_ERROR:
                        AlertDialog alert1 = new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.error_iap_3))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
                        break;

                    case 7:
                        AlertDialog alert2 = new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.error_iap_1))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
                        break;
                    case 8:
                        AlertDialog alert3 = new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.error_iap_2))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
                        break;
                }
            } else {
                // A successful purchase derives the same local plan as the inventory replay, so
                // the limits apply even before the server answers.
                Log.d("app", "success " + pr.sku + "GG");
                PlanInfo plan = new PlanInfo();

                switch (pr.sku) {
                    case "first_type_subscription":
                        plan.MaxItemsPerCount = 100;
                        break;
                    case "second_type_subscription":
                        plan.MaxItemsPerCount = 500;
                        break;
                    case "last_type_subscription":
                        plan.MaxItemsPerCount = Integer.MAX_VALUE;
                        break;
                    default:
                        plan.MaxItemsPerCount = 10;
                        break;
                }

                plan.StartDate = AppUtils.dateToTicks(AppUtils.getTodayDate(LoginActivity.this));
                plan.NumberOfDays = AppUtils.getDaysInNextMonth();
                plan.BufferDays = BUFFER_DAYS;


                Preferences.putJson(MainActivity.currentUser, "maxCount", plan.MaxItemsPerCount);
                UserSession.getInstance().maxCount = plan.MaxItemsPerCount;

                Date expirationDate = AppUtils.addDays(AppUtils.ticksToDate(plan.StartDate), (int) plan.NumberOfDays);
                Preferences.putJson(MainActivity.currentUser, "expirationDate", AppUtils.dateToUnixSeconds(expirationDate));
                UserSession.getInstance().subscription.expirationDate = AppUtils.dateToUnixSeconds(expirationDate);

                Preferences.putJson(MainActivity.currentUser, "bufferDays", plan.BufferDays);
                UserSession.getInstance().subscription.bufferDays = plan.BufferDays;

                Preferences.saveAccount(LoginActivity.this, MainActivity.currentUser);

                Log.d("json", "updateCacheAfterResponse:::: " + MainActivity.currentUser.toString());

                // finishAfter is true here, so once the server replies the activity finishes
                // unless one of the exceed or popup flags finishes it first.
                handlePurchase(pr, true, true);
            }
        }
    };

    /**
     * Every activity result is forwarded to the billing helper. A false return only means that the
     * helper did not handle this request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            Log.d("app", "request code != 1001");
    }

    /**
     * Returns to MainActivity with RESULT_OK and the isLoggedOut flag as an extra, so the caller
     * can tell a logout from a plain close.
     */
    public final void finishWithLogout() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("isLoggedOut", isLoggedOut);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Plan numbers 1, 2 and 3 select firstSku, secondSku and lastSku. For example, selectPlan(2)
     * stores secondSku and its price text. Any other number leaves the SKU unchanged and sets the
     * price text to null, but still records the number as planType.
     */
    public final void selectPlan(int plan) {
        String priceText = null;

        switch (plan) {
            case 1:
                priceText = subscriptionState.getPriceText(subscriptionState.firstSku);
                subscriptionState.selection.sku = subscriptionState.firstSku;
                break;
            case 2:
                priceText = subscriptionState.getPriceText(subscriptionState.secondSku);
                subscriptionState.selection.sku = subscriptionState.secondSku;
                break;
            case 3:
                priceText = subscriptionState.getPriceText(subscriptionState.lastSku);
                subscriptionState.selection.sku = subscriptionState.lastSku;
                break;
        }
        subscriptionState.selection.planType = plan;
        subscriptionState.selection.priceText = priceText;

        // A new checkout fragment is built on each call and carries finishAfterExceed, so a
        // purchase started from an over-limit count can close the screen afterwards.
        purchaseFragment = CheckoutFragment.newInstance(
                getString(R.string.Upgrade), finishAfterExceed);

        showFragment(purchaseFragment);
    }


    /**
     * Back does not pop fragments; it acts as a tap on the top bar's first label, so that label
     * decides where back leads.
     */
    @Override
    public void onBackPressed() {
        topBar.getLabel(0).performClick();
    }

    /**
     * Replaces whatever is in the content container and tags the new fragment with its class name.
     * commit is asynchronous, so the fragment is not yet visible when this method returns.
     */
    public final void showFragment(Fragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, fragment.getClass().getName())
                .commit();
    }

    /**
     * Fills a plan label and an expiry line from the session. A missing or non-positive bufferDays
     * always shows the standard-limit label. Otherwise the result depends on where today falls
     * against the expiration date and the end of the buffer.
     */
    public final void updatePlanLabels(TextView planLabel, TextView bufferDaysText) throws ParseException {
        if (UserSession.getInstance().subscription.bufferDays != null && UserSession.getInstance().subscription.bufferDays > 0) {
            String sDateFormat = AppUtils.getDateFormatPattern(this);
            // Formatting today with the user's date pattern and parsing it back drops the time of
            // day, so all comparisons below are by calendar day.
            String currentDate = new SimpleDateFormat(sDateFormat).format(new Date());
            Date currentDateNewFormat = new SimpleDateFormat(sDateFormat, Locale.getDefault()).parse(currentDate);
            Date expirationDate = AppUtils.parseFormattedDate(this, UserSession.getInstance().subscription.expirationDate);
            Date bufferDaysAddedDate = AppUtils.addDays(expirationDate, UserSession.getInstance().subscription.bufferDays);

            // For example, an expiration on day 10 with 2 buffer days gives day 12. On day 13 that
            // date is before today, so the expired branch runs; on day 12 the else branch runs.
            if (bufferDaysAddedDate.before(currentDateNewFormat)) {
                String expirationText = getString(R.string.expired_on) + " <font color='#EE0000'>" + AppUtils.formatDate(this, UserSession.getInstance().subscription.expirationDate) + "</font>";
                // Only the last plan's Integer.MAX_VALUE limit is above 1000, so the 100 and 500
                // limits are shown as a number of items per photo.
                if (UserSession.getInstance().maxCount > 1000) {
                    planLabel.setText(getResources().getString(R.string.subscription_3));
                } else {
                    planLabel.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " "
                            + getString(R.string.items_per_photo));
                }

                // The red "expired on" line stays visible only while the day count from
                // AppUtils.daysBetween is within bufferDays; a larger count clears and hides it.
                long diffInDays = AppUtils.daysBetween(currentDateNewFormat, bufferDaysAddedDate);
                if (diffInDays > UserSession.getInstance().subscription.bufferDays) {
                    bufferDaysText.setText("");
                    bufferDaysText.setVisibility(View.GONE);

                } else {
                    bufferDaysText.setText(Html.fromHtml(expirationText));
                    bufferDaysText.setVisibility(View.VISIBLE);
                }
            } else {
                // Before the buffer ends, the gap to the expiration date itself is measured. A gap
                // larger than the buffer shows the standard label, and anything else shows the
                // plan limit with the expiry line.
                long diffInDays = AppUtils.daysBetween(currentDateNewFormat, expirationDate);

                if (diffInDays > UserSession.getInstance().subscription.bufferDays) {
                    planLabel.setText(getResources().getString(R.string.standard_user_count_limit));
                    planLabel.setTypeface(planLabel.getTypeface(), Typeface.BOLD);
                    bufferDaysText.setText("");
                    bufferDaysText.setVisibility(View.GONE);

                } else {
                    String expirationText = getString(R.string.expired_on) + " <font color='#EE0000'>" + AppUtils.formatDate(this, UserSession.getInstance().subscription.expirationDate) + "</font>";
                    if (UserSession.getInstance().maxCount > 1000)
                        planLabel.setText(getResources().getString(R.string.subscription_3));
                    else
                        planLabel.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " "
                                + getString(R.string.items_per_photo));

                    bufferDaysText.setText(Html.fromHtml(expirationText));
                    bufferDaysText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Clears the expiry line and shows the standard-limit label in bold.
            planLabel.setText(getResources().getString(R.string.standard_user_count_limit));
            planLabel.setTypeface(planLabel.getTypeface(), Typeface.BOLD);
            bufferDaysText.setVisibility(View.GONE);
            bufferDaysText.setText("");
        }
    }

    /**
     * Reports a plan change to the server, then acts on the reply. isPurchase chooses between a
     * real store purchase (timestamp, SKU and token from the Purchase) and a change for the
     * current selection, which uses the present time and sends no token. finishAfter decides
     * whether the screen closes or refreshes once no flag has finished it already.
     */
    public final void handlePurchase(final Purchase pr, final boolean finishAfter, final boolean isPurchase) {
        String sessionTOken = UserSession.getInstance().sessionId;
        int daysInCurrentMonth = AppUtils.getDaysInCurrentMonth();
        String purchaseUnixTimeStamp = "";
        String purchaseCurrency = "";
        double purchaseAmount;
        String planName = "";
        String purchaseToken = "";
        String jsonAdditionalString = "";

        // On the non-purchase path, pr is never read, and the month length is sent as 0.
        if (!isPurchase) {
            purchaseUnixTimeStamp = String.valueOf(AppUtils.millisToTicks(System.currentTimeMillis() / 1000));
            daysInCurrentMonth = 0;

            purchaseAmount = subscriptionState.getPriceAmount(subscriptionState.selection.sku);
            // The currency field is the amount followed directly by the getCurrency text. For
            // example, an amount of 4.99 gives "4.99" with the currency appended and no separator.
            purchaseCurrency = String.valueOf(purchaseAmount);
            planName = PlanNames.getPlanName(subscriptionState.selection.sku);
            purchaseCurrency += subscriptionState.getCurrency(subscriptionState.selection.sku);
        } else {
            purchaseUnixTimeStamp = String.valueOf(AppUtils.millisToTicks(pr.purchaseTime));

            purchaseAmount = subscriptionState.getPriceAmount(pr.sku);
            purchaseCurrency = String.valueOf(purchaseAmount);
            planName = PlanNames.getPlanName(pr.sku);
            purchaseToken = pr.token;
            purchaseCurrency += subscriptionState.getCurrency(pr.sku);

            // The extra JSON names the package, the product and the purchase token. If building it
            // fails, an empty string is sent.
            try {
                JSONObject jsonAdditional = new JSONObject();
                jsonAdditional.put("packageName", "com.evsaro.countpipes");
                jsonAdditional.put("productId", pr.sku);
                jsonAdditional.put("purchaseToken", pr.token);

                jsonAdditionalString = jsonAdditional.toString();
                Log.d("app", "jsonAdditional:" + jsonAdditional);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        RequestWrapper purchaseRequest = new RequestWrapper(new SubscriptionPurchaseRequest(
                sessionTOken, purchaseUnixTimeStamp, daysInCurrentMonth,
                purchaseAmount, "", planName,
                purchaseToken, purchaseCurrency, jsonAdditionalString));


        // The progress dialog is dismissed first thing in the callback, whatever the outcome.
        AppUtils.showProgress(this, getString(R.string.loading), getString(R.string.please_wait));

        apiService.execute(purchaseRequest, new ResultCallback() {

            @TargetApi(17)
            @Override
            public void onResult(BaseResponse response, Throwable exception) {
                AppUtils.dismissProgress();

                if (response != null) {
                    // Every response from this request is cast to PlanInfo, so the service must
                    // return that type for a purchase request.
                    PlanInfo planInfo = (PlanInfo) response;

                    if (planInfo.HasError) {
                        switch (planInfo.ErrorCode) {
                            // A network-side error shows a dialog and does not consume the item.
                            // The purchase therefore stays in the store inventory, and the next
                            // billing setup replays it through inventoryListener.
                            case RESULT_NET_API_ERROR:
                                DialogHelper.showDialog(LoginActivity.this, "",
                                        getString(R.string.subs_error_message), true);

                                break;
                            case RESULT_IAP_API_ERROR: {

                                // For this server error, a real purchase is still consumed, so it
                                // will not be replayed.
                                if (isPurchase) {
                                    billingHelper.consumeAsync(pr, donationListener);
                                }
                                break;
                            }
                        }
                    } else {

                        // Store the new plan limits locally
                        PlanInfo plan = (PlanInfo) planInfo;

                        // The server's plan replaces the one derived locally. The expiration is
                        // StartDate plus NumberOfDays, stored as Unix seconds in both places.
                        Preferences.putJson(MainActivity.currentUser, "maxCount", plan.MaxItemsPerCount);
                        UserSession.getInstance().maxCount = plan.MaxItemsPerCount;

                        Date expirationDate = AppUtils.addDays(AppUtils.ticksToDate(plan.StartDate), (int) plan.NumberOfDays);
                        Preferences.putJson(MainActivity.currentUser, "expirationDate", AppUtils.dateToUnixSeconds(expirationDate));
                        UserSession.getInstance().subscription.expirationDate = AppUtils.dateToUnixSeconds(expirationDate);

                        Preferences.putJson(MainActivity.currentUser, "bufferDays", plan.BufferDays);
                        UserSession.getInstance().subscription.bufferDays = plan.BufferDays;

                        Preferences.saveAccount(LoginActivity.this, MainActivity.currentUser);

                        Log.d("json", "updateCacheAfterResponse:::: " + MainActivity.currentUser.toString());


                        // A store item is consumed only after the server has stored the plan. The
                        // non-purchase path shows a confirmation chosen by the new maxCount.
                        if (isPurchase) {
                            billingHelper.consumeAsync(pr, donationListener);
                        } else {
                            AlertDialog alert = new AlertDialog.Builder(LoginActivity.this)
                                    .setMessage(Html.fromHtml(getSubscriptionMessage()))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).setCancelable(false).create();
                            alert.show();
                        }


                        // Tells other screens that the subscription changed. It is set only when
                        // the server accepted the change.
                        UserSession.getInstance().subscription.changed = true;

                        Log.d("Subscription", "Login Activity: " + String.valueOf(UserSession.getInstance().subscription.changed));
                    }
                } else {
                    // A null response shows the no-internet dialog only when the device is
                    // actually offline. Other failures are silent, and a purchase is not consumed,
                    // so it can be replayed later.
                    if (!AppUtils.isNetworkAvailable(LoginActivity.this)) {
                        DialogHelper.showDialog(LoginActivity.this, getString(R.string.no_internet_connection_message1), getString(R.string.no_internet_connection_message2), true);
                    }
                }

                // Navigation runs after every reply, even a failed one. finishAfterExceed wins
                // first, then the count and popup flags, and only then finishAfter. Each flag is
                // cleared as it is used.
                if (finishAfterExceed) {
                    try {
                        finishAfterExceed = false;
                        // Waits 300 ms on the callback's thread before finishing.
                        Thread.sleep(300);
                        finish();
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (countExceed100) {
                    countExceed100 = false;
                    finish();
                } else if (countExceed500) {
                    countExceed500 = false;
                    finish();
                } else if (extendPlanFromPopup) {
                    extendPlanFromPopup = false;
                    finish();
                } else {
                    // With no flag set, a store purchase closes the screen, while a replayed or
                    // non-purchase change refreshes the visible plan fragments.
                    if (finishAfter)
                        finish();
                    else {
                        refreshFragments();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the account's current profile and plan, then rewrites the session and
     * cached account, adjusts maxCount for expiry and buffer days, and navigates according to the
     * intent flags. A response that arrives after logout is ignored apart from dismissing
     * progress.
     */
    public final void syncAccountStatus() {
        RequestWrapper serviceRequest = ApiService.createCacheInfoRequest(UserSession.getInstance().sessionId);

        apiService.execute(serviceRequest, new ResultCallback() {

            @TargetApi(17)
            @Override
            public void onResult(BaseResponse response, Throwable exception) {
                if (response != null && UserSession.getInstance().loggedIn) {
                    final LicenseDetails cachedInfo = (LicenseDetails) response;

                    // The server's own clock is checked against the device. If it lies more than
                    // two days ahead, a warning dialog is shown.
                    showLockError(cachedInfo.ServerDateTime);

                    // Records the local time of this successful query under its own preference
                    // key.
                    Preferences.putLong(LoginActivity.this, "__PREFS_LATEST_QUERY_SERVER_DATE_TIME__", AppUtils.nowTicks());

                    // Error codes -1 and 1 only dismiss progress. Code 2 keeps the profile but
                    // resets the limit to 10 and then navigates. Any other error code does none of
                    // these.
                    if (cachedInfo.HasError) {
                        switch (cachedInfo.ErrorCode) {
                            case -1:
                                AppUtils.dismissProgress();
                                break;

                            case 1:
                                AppUtils.dismissProgress();
                                break;

                            case 2:
                                Preferences.putJson(MainActivity.currentUser, "firstName", cachedInfo.FirstName);
                                Preferences.putJson(MainActivity.currentUser, "lastName", cachedInfo.LastName);
                                Preferences.putJson(MainActivity.currentUser, "bufferDays", cachedInfo.BufferDays);
                                Preferences.putJson(MainActivity.currentUser, "companyName", cachedInfo.CompanyName);
                                Preferences.putJson(MainActivity.currentUser, "phoneNumber", cachedInfo.Phone);
                                Preferences.putJson(MainActivity.currentUser, "address", cachedInfo.Address);
                                // This error path drops the user to the standard limit of 10 in
                                // both the cache and the session.
                                Preferences.putJson(MainActivity.currentUser, "maxCount", 10);
                                UserSession.getInstance().maxCount = 10;

                                UserSession.getInstance().firstName = cachedInfo.FirstName;
                                UserSession.getInstance().lastName = cachedInfo.LastName;
                                UserSession.getInstance().phoneNumber = cachedInfo.Phone;
                                UserSession.getInstance().companyName = cachedInfo.CompanyName;
                                UserSession.getInstance().address = cachedInfo.Address;

                                Preferences.saveAccount(LoginActivity.this, MainActivity.currentUser);
                                refreshFragments();
                                AppUtils.dismissProgress();
                                // Here returnClass 5 or 6 closes the screen. Otherwise the flags
                                // are checked in order: a no-account login finishes, a no-account
                                // signup shows account info, the save-preference flags finish, and
                                // the fallback shows account info.
                                if (returnClass == 6 || returnClass == 5) {
                                    returnClass = 0;
                                    finish();
                                } else {
                                    if (noAccountLogin) {
                                        noAccountLogin = false;
                                        finish();
                                    } else if (noAccountSignUp) {
                                        noAccountSignUp = false;
                                        showSignInFragment();
                                    } else if (savePrefLogin) {
                                        savePrefLogin = false;
                                        finish();
                                    } else if (savePrefSignup) {
                                        savePrefSignup = false;
                                        finish();
                                    } else {
                                        showSignInFragment();
                                    }
                                }

                                break;
                        }
                    } else {
                        // The success path copies the profile and computes expiration as StartDate
                        // plus NumberOfDays. For example, a start ten days ago with NumberOfDays
                        // 30 expires twenty days from now.
                        Preferences.putJson(MainActivity.currentUser, "firstName", cachedInfo.FirstName);
                        Preferences.putJson(MainActivity.currentUser, "lastName", cachedInfo.LastName);
                        Preferences.putJson(MainActivity.currentUser, "bufferDays", cachedInfo.BufferDays);
                        Preferences.putJson(MainActivity.currentUser, "companyName", cachedInfo.CompanyName);
                        Preferences.putJson(MainActivity.currentUser, "phoneNumber", cachedInfo.Phone);
                        Preferences.putJson(MainActivity.currentUser, "address", cachedInfo.Address);

                        Date expirationDate = null;
                        Date tempStartDate = null;
                        tempStartDate = AppUtils.ticksToDate(cachedInfo.StartDate);
                        expirationDate = AppUtils.addDays(tempStartDate, (int) cachedInfo.NumberOfDays);
                        Preferences.putJson(MainActivity.currentUser, "expirationDate", AppUtils.dateToUnixSeconds(expirationDate));

                        // reset the date change attempts on the server
                        if (MainActivity.dateChangeCounter > 0)
                            unlockDevice();

                        // The session gets the same values as the cached JSON, so the labels built
                        // in refreshFragments and updatePlanLabels agree with what is saved.
                        UserSession.getInstance().firstName = cachedInfo.FirstName;
                        UserSession.getInstance().lastName = cachedInfo.LastName;
                        UserSession.getInstance().subscription.expirationDate = AppUtils.dateToUnixSeconds(expirationDate);
                        UserSession.getInstance().subscription.bufferDays = cachedInfo.BufferDays;
                        UserSession.getInstance().companyName = cachedInfo.CompanyName;
                        UserSession.getInstance().phoneNumber = cachedInfo.Phone;
                        UserSession.getInstance().address = cachedInfo.Address;

                        // The refresh runs before maxCount is settled below. Visible fragments may
                        // show the previous limit until the label setters further down run.
                        refreshFragments();

                        Log.d("app", "STARTDATE IS: " + tempStartDate.toString() + "  AND NUMBEROFDAYS IS: " + cachedInfo.NumberOfDays);

                        // plan has run out but is still within its buffer days
                        if (cachedInfo.NumberOfDays <= 0 && Math.abs(cachedInfo.NumberOfDays) <= cachedInfo.BufferDays) {
                            // The buffer case covers non-positive day counts up to the buffer
                            // length. For example, NumberOfDays -1 with BufferDays 2 keeps the
                            // paid limit, while -3 falls to the else branch and drops to 10.
                            UserSession.getInstance().maxCount = cachedInfo.MaxItemsPerCount;
                            Preferences.putJson(MainActivity.currentUser, "maxCount", cachedInfo.MaxItemsPerCount);

                            if (signInFragment != null) {
                                if (UserSession.getInstance().maxCount > 1000) {
                                    signInFragment.setCountLimitText(getString(R.string.subscription_3), 0);
                                } else {
                                    signInFragment.setCountLimitText(getString(R.string.count_limit) + " "
                                            + UserSession.getInstance().maxCount + " "
                                            + getString(R.string.items_per_photo), 0);
                                }

                                // On the last buffer day the paid limit is kept. If the buffer end
                                // is already past, the limit drops to 10, and the label switches
                                // to the standard text with the second argument set to 1.
                                Date bufferDaysAddedDate = AppUtils.addDays(expirationDate, cachedInfo.BufferDays);
                                boolean isBufferEndDay = AppUtils.isSameDay(new Date(), bufferDaysAddedDate);

                                if (isBufferEndDay) {
                                    String expirationText = getString(R.string.expired_on) + " <font color='#EE0000'>" + AppUtils.formatDate(LoginActivity.this, UserSession.getInstance().subscription.expirationDate) + "</font>";

                                    UserSession.getInstance().maxCount = cachedInfo.MaxItemsPerCount;
                                    Preferences.putJson(MainActivity.currentUser, "maxCount", cachedInfo.MaxItemsPerCount);

                                    if (UserSession.getInstance().maxCount > 1000)
                                        signInFragment.setCountLimitText(getString(R.string.subscription_3), 0);
                                    else
                                        signInFragment.setCountLimitText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " "
                                                + getString(R.string.items_per_photo), 0);
                                } else {
                                    if (bufferDaysAddedDate.before(new Date())) {
                                        UserSession.getInstance().maxCount = 10;
                                        Preferences.putJson(MainActivity.currentUser, "maxCount", 10);

                                        signInFragment.setCountLimitText(getString(R.string.standard_user_count_limit), 1);
                                    }
                                }
                            }
                        } else {
                            // This also runs for positive day counts, but the block below then
                            // restores the paid limit. Because of that order, a running plan ends
                            // with MaxItemsPerCount unless its buffer has already passed.
                            UserSession.getInstance().maxCount = 10;
                            Preferences.putJson(MainActivity.currentUser, "maxCount", 10);
                        }

                        // plan still running: fall back to the standard limit once the buffer days have passed
                        if (cachedInfo.NumberOfDays > 0) {
                            UserSession.getInstance().maxCount = cachedInfo.MaxItemsPerCount;
                            Preferences.putJson(MainActivity.currentUser, "maxCount", cachedInfo.MaxItemsPerCount);

                            if (signInFragment != null) {
                                if (UserSession.getInstance().maxCount > 1000) {
                                    signInFragment.setCountLimitText(getString(R.string.subscription_3), 0);
                                } else {
                                    signInFragment.setCountLimitText(getString(R.string.count_limit) + " "
                                            + UserSession.getInstance().maxCount + " "
                                            + getString(R.string.items_per_photo), 0);
                                }
                            }

                            // get current date
                            String sDateFormat = AppUtils.getDateFormatPattern(LoginActivity.this);
                            // Same round trip through the date pattern as in updatePlanLabels, so
                            // the comparison ignores the time of day. If parsing fails, the date
                            // stays null and the plan is never treated as expired here.
                            String dateToString = new SimpleDateFormat(sDateFormat).format(new Date());
                            Date currentDateNewFormat = null;

                            try {
                                currentDateNewFormat = new SimpleDateFormat(sDateFormat, Locale.getDefault()).parse(dateToString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // get expirationDate
                            Date expirationDateString = expirationDate;
                            // Expired means that the expiration plus BufferDays is strictly before
                            // today. On the buffer's last day the paid limit remains.
                            Date expDateInDDMMYYYY = expirationDateString;
                            Date expDateAddedBufferDaysInDDMMYYYY = AppUtils.addDays(expDateInDDMMYYYY, cachedInfo.BufferDays);

                            boolean isExpired = false;

                            // compare if current date is after expirationDate plus buffer days
                            if (currentDateNewFormat != null)
                                if (expDateAddedBufferDaysInDDMMYYYY.before(currentDateNewFormat)) {
                                    isExpired = true;
                                }

                            // Once the buffer is over, the standard limit of 10 is applied and the
                            // sign-in fragment's expiry text is cleared.
                            if (isExpired) {
                                UserSession.getInstance().maxCount = 10;
                                Preferences.putJson(MainActivity.currentUser, "maxCount", 10);

                                if (signInFragment != null) {
                                    signInFragment.setExpirationText("");
                                    signInFragment.setCountLimitText(getString(R.string.standard_user_count_limit), 1);
                                }
                            }
                        }

                        // A day count of exactly 0 also passes the buffer check above. This block
                        // then applies the same buffer-end test, which can drop the limit to 10
                        // even after the buffer branch set the paid limit.
                        if (cachedInfo.NumberOfDays == 0) {
                            // get current date
                            String sDateFormat = AppUtils.getDateFormatPattern(LoginActivity.this);
                            String dateToString = new SimpleDateFormat(sDateFormat).format(new Date());
                            Date currentDateNewFormat = null;

                            try {
                                currentDateNewFormat = new SimpleDateFormat(sDateFormat, Locale.getDefault()).parse(dateToString);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // get expiration date
                            Date expirationDateString = expirationDate;
                            Date expDateInDDMMYYYY = expirationDateString;
                            Date expDateAddedBufferDaysInDDMMYYYY = AppUtils.addDays(expDateInDDMMYYYY, cachedInfo.BufferDays);

                            boolean isExpired = false;

                            // compare if current date is after expiration date plus buffer days

                            if (currentDateNewFormat != null)
                                if (expDateAddedBufferDaysInDDMMYYYY.before(currentDateNewFormat)) {
                                    isExpired = true;
                                }

                            if (isExpired) {
                                UserSession.getInstance().maxCount = 10;
                                Preferences.putJson(MainActivity.currentUser, "maxCount", 10);

                                if (signInFragment != null) {
                                    signInFragment.setExpirationText("");
                                    signInFragment.setCountLimitText(getString(R.string.standard_user_count_limit), 1);
                                }
                            }
                        }

                        // One save persists every currentUser change made above, including the
                        // counter reset written by unlockDevice.
                        Preferences.saveAccount(LoginActivity.this, MainActivity.currentUser);

                        AppUtils.dismissProgress();

                        // On this path only returnClass 5 closes the screen directly. A no-account
                        // login whose plan has expired is shown account info instead of returning,
                        // so the user can act on the plan.
                        if (returnClass == 5) {
                            returnClass = 0;
                            finish();
                        } else {
                            if (noAccountLogin) {
                                noAccountLogin = false;

                                if (AppUtils.isExpired(UserSession.getInstance().subscription.expirationDate)) {
                                    showSignInFragment();
                                } else {
                                    finish();
                                }
                            } else if (noAccountSignUp) {
                                noAccountSignUp = false;
                                finish();
                            } else if (savePrefLogin) {
                                savePrefLogin = false;
                                finish();
                            } else if (savePrefSignup) {
                                savePrefSignup = false;
                                finish();
                            } else {
                                showSignInFragment();
                            }
                        }
                    }

                    // Marks the subscription as changed after any non-null response for a
                    // logged-in user, whether or not the server reported an error.
                    UserSession.getInstance().subscription.changed = true;

                } else {
                    AppUtils.dismissProgress();
                }
            }

        });
    }

    /**
     * Starts the store purchase for subscriptionState.selection.sku, so selectPlan must have run
     * first. Every failure path ends the async flag and reports a BillingResult through
     * purchaseListener. The success path hands control to the store UI, and the result comes back
     * through onActivityResult.
     */
    public final void launchPurchaseFlow() throws RemoteException {
        BillingHelper helper = billingHelper;
        String sku = subscriptionState.selection.sku;
        BillingHelper.PurchaseListener listener = purchaseListener;
        // flagStartAsync is paired with flagEndAsync on each failure branch below. Leaving one out
        // would leave the helper marked as busy for the next operation.
        helper.checkNotDisposed();
        helper.checkSetupDone("launchPurchaseFlow");
        helper.flagStartAsync("launchPurchaseFlow");

        if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
            BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
            helper.flagEndAsync();
            if (listener != null) {
                listener.onPurchaseFinished(result, null);
            }
        } else {
            try {
                // Asks the bound billing service for a buy intent for the SKU as an "inapp" item,
                // which is also why handlePurchase consumes purchases after the server records
                // them.
                Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", "");
                // A non-zero code means no buy intent was returned. It is passed to the listener,
                // which shows a dialog only for the codes it handles.
                int responseCode = helper.getResponseCodeFromBundle(buyIntentBundle);
                if (responseCode != 0) {
                    helper.logError("Unable to buy item, Error response: " + BillingHelper.getResponseDesc(responseCode));
                    helper.flagEndAsync();
                    BillingResult result = new BillingResult(responseCode, "Unable to buy item");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                } else {
                    PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                    // The same 1001 is stored on the helper and used as the request code below, so
                    // the returning activity result can be matched and routed to the stored
                    // listener.
                    helper.requestCode = 1001;
                    helper.purchaseListener = listener;
                    helper.purchasingItemType = "inapp";
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                helper.logError("SendIntentException while launching purchase flow for sku " + sku);
                e.printStackTrace();
                helper.flagEndAsync();
                BillingResult result = new BillingResult(-1004, "Failed to send intent.");
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            } catch (RemoteException e) {
                helper.logError("RemoteException while launching purchase flow for sku " + sku);
                e.printStackTrace();
                helper.flagEndAsync();
                BillingResult result = new BillingResult(-1001, "Remote exception while starting purchase flow");
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            } catch (NullPointerException e) {
                helper.logError("Context is null.  Exiting.");
                e.printStackTrace();
                helper.flagEndAsync();
                BillingResult result = new BillingResult(-1008, "Context is null.");
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            }
        }
    }

    /**
     * Sends the current date-change count to the server in a log payload and then resets the count
     * locally. The reply is ignored, so the reset happens even if the request fails.
     */
    private void unlockDevice() {
        String sessionId = UserSession.getInstance().sessionId;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("DateChangeAttempts", MainActivity.dateChangeCounter);
            jsonObject.put("Message", "Reset date change attempts: " + MainActivity.dateChangeCounter);

            Log.d("app", "Unlock device request to ws");

            String deviceInfo = AppUtils.getDeviceInfo(LoginActivity.this);
            String logInfo = jsonObject.toString();
            RequestWrapper unlockDeviceRequest = new RequestWrapper(new UnlockDeviceRequest(sessionId, deviceInfo, logInfo));

            apiService.execute(unlockDeviceRequest, new ResultCallback() {

                @Override
                public void onResult(BaseResponse response, Throwable exception) {
                }
            });


            // The counter is written to currentUser here but not saved. syncAccountStatus calls
            // saveAccount later, and that call persists the reset.
            MainActivity.dateChangeCounter = 0;
            Preferences.putJson(MainActivity.currentUser, "dateChangeCounter", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the session email and a display name. A null name part counts as empty. For example,
     * only a last name shows just that, both parts show "first last", and neither hides the name
     * view.
     */
    public static void populateUserInfo(TextView email, TextView username) {
        try {
            String firstName = UserSession.getInstance().firstName != null ? UserSession.getInstance().firstName : "";
            String lastName = UserSession.getInstance().lastName != null ? UserSession.getInstance().lastName : "";
            email.setText(UserSession.getInstance().email);

            if (firstName.isEmpty() && lastName.isEmpty()) {
                username.setVisibility(View.GONE);
            } else if (firstName.isEmpty()) {
                username.setText(lastName);
                username.setVisibility(View.VISIBLE);
            } else if (lastName.isEmpty()) {
                username.setText(firstName);
                username.setVisibility(View.VISIBLE);
            } else {
                username.setText(firstName + " " + lastName);
                username.setVisibility(View.VISIBLE);
            }
            username.setTypeface(null, Typeface.BOLD);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds the first account object in the stored accounts JSON whose isLoggedIn is true, loads
     * it into UserSession, and makes it MainActivity.currentUser. With no such account,
     * currentUser is left unchanged.
     */
    private void loadSavedAccount() {

        String json = "";

        try {
            json = Preferences.getString(LoginActivity.this, "__PrefUtils.PREFS_ACCOUNTS__", "");
            Log.d("app", "Populate json init::: " + json);

            if (!json.isEmpty()) {
                JSONObject accountsJsonObject = new JSONObject(json);
                Iterator<String> keys = accountsJsonObject.keys();

                JSONObject tempJson = null;
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (accountsJsonObject.get(key) instanceof JSONObject) {
                        tempJson = (JSONObject) accountsJsonObject.get(key);
                        Log.d("json", key + " : " + tempJson);

                        // getBoolean throws when an entry has no isLoggedIn value. The catch below
                        // then ends the whole scan, so later accounts are not checked.
                        if (tempJson.getBoolean("isLoggedIn")) {
                            // get from cache to session
                            UserSession.loadFromJson(tempJson);
                            MainActivity.currentUser = tempJson;
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the confirmation text from the new maxCount: 100 and 500 each have their own message,
     * and every other limit, including the last plan's, gets the third.
     */
    private String getSubscriptionMessage() {
        String subscriptionMessage = "";
        try {
            switch (UserSession.getInstance().maxCount) {
                case 100:
                    subscriptionMessage = getString(R.string.upgrade_message_3);
                    break;
                case 500:
                    subscriptionMessage = getString(R.string.feedback_success_2);
                    break;
                default:
                    subscriptionMessage = getString(R.string.feedback_success_3);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriptionMessage;
    }

    /**
     * The sign-in fragment is created once and reused. It is shown when either plan fragment
     * exists but is hidden, or when neither plan fragment exists. If every existing plan fragment
     * is visible, the screen is left as it is.
     */
    public final void showSignInFragment() {
        try {
            if (signInFragment == null) {
                signInFragment = new AccountInfoFragment();
            }

            if ((managePlanFragment == null || managePlanFragment.isVisible()) && (subscribeFragment == null || subscribeFragment.isVisible())) {
                if (managePlanFragment == null && subscribeFragment == null)
                    showFragment(signInFragment);
            } else {
                showFragment(signInFragment);
                Log.d("app", "redirected");
            }
            Log.d("app", "not redirected");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only visible fragments are refreshed. Hidden ones read the session again when they are next
     * shown.
     */
    public final void refreshFragments() {
        if (signInFragment != null)
            if (signInFragment.isVisible())
                signInFragment.updatePlanInfo();

        if (managePlanFragment != null)
            if (managePlanFragment.isVisible())
                managePlanFragment.populatePlanInfo();
    }

    /**
     * Reuses one UpgradeFragment so that inventoryListener can update its plan info through the
     * same reference.
     */
    public final void showCountLimitFragment() {
        if (countLimitFragment == null) {

            countLimitFragment = new UpgradeFragment();
        }

        showFragment(countLimitFragment);
    }

    public final void showMyInfoFragment() {
        if (myInfoFragment == null) {

            myInfoFragment = new MyInfoFragment();
        }

        showFragment(myInfoFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLoggedOut = false;
        // getExtras is dereferenced directly, so every caller must start this activity with at
        // least one extra.
        returnClass = getIntent().getExtras().getInt("class_name");
        isFromEdit = getIntent().getExtras().getBoolean("is_from_edit");

        setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));
        apiService = new ApiService(this);

        setContentView(R.layout.activity_account);

        subscriptionState = new PlanNames();

        // pick the billing key of the app variant
        String apiClientType = getString(R.string.app_ws_identity);
        // billingHelper is assigned only when the identity matches one of the five variants. Any
        // other value leaves it null, and the calls just below require it.
        if (!apiClientType.isEmpty()) {
            switch (apiClientType) {
                case "CountPipes":
                    billingHelper = new BillingHelper(this, PIPES_PUBLIC_KEY);
                    break;

                case "CountClusters":
                    billingHelper = new BillingHelper(this, CLUSTERS_PUBLIC_KEY);
                    break;

                case "CountRods":
                    billingHelper = new BillingHelper(this, RODS_PUBLIC_KEY);
                    break;

                case "CountLogs":
                    billingHelper = new BillingHelper(this, LOGS_PUBLIC_KEY);
                    break;

                case "CountThings":
                    billingHelper = new BillingHelper(this, THINGS_PUBLIC_KEY);
                    break;
            }
        }


        // The setup steps below follow the helper's own start sequence inline, and the helper must
        // not have been set up before.
        billingHelper.checkNotDisposed();
        // enable debug logging
        billingHelper.debugLog = true;
        billingHelper.debugTag = "app";

        // start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        BillingHelper.SetupListener listener = setupListener;
        billingHelper.checkNotDisposed();
        if (billingHelper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        billingHelper.logDebug("Starting in-app billing setup.");
        // The connection object receives setupListener, so a successful bind leads to the
        // inventory query in onSetupFinished.
        billingHelper.serviceConn = new BillingConnection(billingHelper, listener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binds only when a service answers the Play billing bind action. Without one, setup is
        // reported as failed with code 3, and onSetupFinished returns at once.
        if (!billingHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            billingHelper.context.bindService(serviceIntent, billingHelper.serviceConn, Context.BIND_AUTO_CREATE);
        } else if (listener != null) {
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }


        topBar = new TopBarController(findViewById(R.id.topBar));

        /*
         * Check if the fragment should be set by intent or first fragment to be displayed.
         */
        if (this.getIntent().getIntExtra("countExceedPlanLimit", 0) == 1) {
            if (subscribeFragment == null) {

                subscribeFragment = SubscribeFragment.newInstance("CountFragment");
            }

            // The intent extras are checked in this order, and the first match decides the
            // starting fragment and the one-shot flag that later server callbacks use.
            finishAfterExceed = true;
            showFragment(subscribeFragment);
        } else if (getIntent().getIntExtra("noAccountCountExceedSignUp", 0) == 1) {
            SignUpFragment signUpFragment = SignUpFragment.newInstance(getString(R.string.account));
            noAccountSignUp = true;
            showFragment(signUpFragment);
        } else if (getIntent().getIntExtra("noAccountCountExceedLogin", 0) == 1) {
            LoginFragment loginFragment = new LoginFragment();
            noAccountLogin = true;
            showFragment(loginFragment);
        } else if (getIntent().getIntExtra("countExceed100Items", 0) == 1) {
            showCountLimitFragment();
            countExceed100 = true;
        } else if (getIntent().getIntExtra("countExceed500Items", 0) == 1) {
            showCountLimitFragment();
            countExceed500 = true;
        } else if (getIntent().getIntExtra("extendPlanFromPopup", 0) == 1) {
            extendPlanFromPopup = true;
            if (purchaseFragment == null) {
                purchaseFragment = CheckoutFragment.newInstance(getString(R.string.main), finishAfterExceed);
            }
            showFragment(purchaseFragment);
        } else if (getIntent().getIntExtra("savePrefLoginCnt", 0) == 1) {
            LoginFragment loginFragment = new LoginFragment();
            savePrefLogin = true;
            showFragment(loginFragment);
        } else if (getIntent().getIntExtra("savePrefSignupCnt", 0) == 1) {
            SignUpFragment signUpFragment = SignUpFragment.newInstance(getString(R.string.account));
            savePrefSignup = true;
            showFragment(signUpFragment);
        } else if (getIntent().getIntExtra("savePrefSelectPlan", 0) == 1) {
            if (subscribeFragment == null) {

                subscribeFragment = SubscribeFragment.newInstance("SavePreferences");
            }
            savePrefSelectPlan = true;
            showFragment(subscribeFragment);
        } else {


            // With no special extra, the saved account is loaded first, so the isLoggedIn check
            // below reads the restored currentUser.
            loadSavedAccount();

            // Online, the account is refreshed from the server. Offline, the last saved server
            // time is used for the lock warning.
            if (Boolean.valueOf(Preferences.getJsonString(MainActivity.currentUser, "isLoggedIn"))) {
                if (AppUtils.isNetworkAvailable(this)) {
                    syncAccountStatus();
                } else {
                    showLockError(Preferences.getLong(LoginActivity.this, "__PREFS_LAST_SAVED_SERVER_TIME__"));
                }


                // The account info fragment is shown at once. syncAccountStatus updates it when
                // the reply arrives, because it reads signInFragment.
                signInFragment = new AccountInfoFragment();
                showFragment(signInFragment);
            } else {
                // A visitor who is not logged in sees the plan list instead.
                if (!UserSession.getInstance().loggedIn) {
                    subscribeFragment = new SubscribeFragment();
                    showFragment(subscribeFragment);
                }
            }
        }

    }

    /**
     * Tears down billing by hand: it unbinds from the service, marks the helper as disposed and
     * drops its context, connection, service and listener. Billing callbacks that arrive
     * afterwards then find the helper disposed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        billingHelper.setupDone = false;
        if (billingHelper.serviceConn != null && billingHelper.context != null) {
            billingHelper.context.unbindService(billingHelper.serviceConn);
        }
        billingHelper.disposed = true;
        billingHelper.context = null;
        billingHelper.serviceConn = null;
        billingHelper.service = null;
        billingHelper.purchaseListener = null;
        apiService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
