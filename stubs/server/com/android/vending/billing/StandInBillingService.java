// Stand-in for the Play Store's in-app billing service on a device: sells the app's three monthly plans and answers unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Nothing is owned and a buy comes back cancelled, unless a test calls reportPurchase: then the
 * store lists that purchase as owned (until consumed) and a buy of that product comes back with
 * it. The store cannot sign purchases, so their signature is empty.
 */
public final class StandInBillingService extends IInAppBillingService.Stub {

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final String STORE_PACKAGE = "com.android.vending";

    // product id -> price in micros (USD)
    private final Map<String, Long> catalogue = new LinkedHashMap<>();

    // product id -> purchase data of a purchase a test reported
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();

    private final Context context;

    private String buyingSku;

    public StandInBillingService(Context context) {
        this.context = context;
        catalogue.put("first_type_subscription", 4990000L);
        catalogue.put("second_type_subscription", 9990000L);
        catalogue.put("last_type_subscription", 19990000L);
    }

    /**
     * Installs a new store where the device's Play Store would be: the billing intent resolves to
     * it and binding to it connects at once.
     */
    public static StandInBillingService bind(Application app) {
        StandInBillingService store = new StandInBillingService(app);
        ComponentName component = new ComponentName(STORE_PACKAGE, StandInBillingService.class.getName());

        ShadowPackageManager packageManager = Shadows.shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(BIND_ACTION));

        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(component, store);
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        return store;
    }

    /**
     * Test only: the store reports a purchase of the product, as if it had been paid.
     */
    public void reportPurchase(String sku) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "standin." + sku);
            purchase.put("packageName", context.getPackageName());
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", "token." + sku + "." + System.nanoTime());
            owned.put(sku, purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store's purchase screen closing: delivers its result for the activity's last buy intent.
     */
    public void answerBuy(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        Intent data = new Intent();
        JSONObject purchase = buyingSku != null ? owned.get(buyingSku) : null;
        buyingSku = null;
        if (purchase != null) {
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            data.putExtra("INAPP_DATA_SIGNATURE", "");
            shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        } else {
            data.putExtra("RESPONSE_CODE", 1);
            shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                Long micros = catalogue.get(sku);
                if (micros != null) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    // Every product is listed with type "inapp", whatever type was asked for,
                    // while the Play Store lists each product with its own type, "inapp" or
                    // "subs".
                    json.put("type", "inapp");
                    json.put("price", String.format(Locale.US, "$%.2f", micros / 1000000.0));
                    json.put("price_amount_micros", micros);
                    json.put("price_currency_code", "USD");
                    details.add(json.toString());
                }
            }
        } catch (JSONException e) {
            reply.putInt("RESPONSE_CODE", 6);
            return reply;
        }
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!catalogue.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        // Neither a product already owned nor developerPayload is looked at here: the Play Store
        // answers 7 (item already owned) for an owned product and puts the developerPayload into
        // the purchase data it returns.
        buyingSku = sku;
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage(STORE_PACKAGE).putExtra("sku", sku).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = new Bundle();
        ArrayList<String> data = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
        }
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }
}
