/*
 * Worker-thread body that builds a BillingInventory for the listener. run queries owned purchases
 * and then, only if that succeeds, the details of the given SKUs, both through the helper's
 * service. It maps the outcome to a BillingResult, clears the helper's async flag and posts the
 * result to the listener on the handler's thread. The caller starts the async flag before running
 * it, since run ends it.
 */
package com.evsaro.counting.error;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Inventory query, run on a worker thread: reads the products owned (keeping only purchases whose
 * signature verifies) and the store details of the given SKUs, then reports to the listener on
 * the handler's thread.
 */
public final class InventoryQuery implements Runnable {

    private final BillingHelper helper;

    private final List<String> skus;

    private final BillingHelper.InventoryListener listener;

    /**
     * The callback is posted to the thread this handler belongs to.
     */
    private final Handler handler;

    public InventoryQuery(BillingHelper helper, List<String> skus, BillingHelper.InventoryListener listener, Handler handler) {
        this.helper = helper;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        final BillingInventory inventory = new BillingInventory();
        BillingResult result;
        try {
            // The first non-zero code wins; SKU details are not requested after a failed purchase
            // query.
            int response = queryPurchases(inventory);
            if (response == 0) {
                response = querySkuDetails(inventory);
            }
            result = new BillingResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
        } catch (RemoteException e) {
            result = new BillingResult(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
        }
        // Cleared before posting, so the listener can start another operation right away.
        helper.flagEndAsync();

        final BillingResult queryResult = result;
        // The listener gets the inventory even on failure, possibly partly filled; nothing is
        // posted once the helper is disposed.
        if (!helper.disposed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(queryResult, inventory);
                }
            });
        }
    }

    private int queryPurchases(BillingInventory inventory) throws RemoteException, JSONException {
        Bundle owned = helper.service.getPurchases(3, helper.context.getPackageName(), "inapp", null);
        int response = helper.getResponseCodeFromBundle(owned);
        if (response != 0) {
            return response;
        }
        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists run in parallel, entry i of one matching entry i of the other; a purchase
        // whose signature fails is dropped without making the query fail.
        for (int i = 0; i < purchaseData.size(); i++) {
            if (helper.verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                Purchase purchase = new Purchase(purchaseData.get(i));
                // Keyed by SKU, so if two purchases share a SKU, the later one stays.
                inventory.purchases.put(purchase.sku, purchase);
            }
        }
        return 0;
    }

    private int querySkuDetails(BillingInventory inventory) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied into an ArrayList because Bundle stores string lists only as ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = helper.service.getSkuDetails(3, helper.context.getPackageName(), "inapp", query);
        int response = helper.getResponseCodeFromBundle(details);
        if (response != 0) {
            return response;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            MonthEntry entry = new MonthEntry(json);
            // Keyed by productId, the same SKU a caller passes to hasDetails and getSkuDetails.
            inventory.details.put(entry.planId, entry);
        }
        return 0;
    }
}
