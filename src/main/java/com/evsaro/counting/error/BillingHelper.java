/*
 * Holds the shared state of one billing session and the checks that guard it. BillingConnection
 * fills in service, setupDone and subscriptionsSupported. checkNotDisposed and checkSetupDone gate
 * each operation, and flagStartAsync with flagEndAsync keep to one asynchronous operation at a
 * time. handleActivityResult turns the purchase screen's answer into a verified Purchase,
 * consumeAsync consumes a purchase on a worker thread, and verifyPurchase checks store signatures
 * with the app's public key; listeners receive the outcomes as BillingResult codes.
 */
package com.evsaro.counting.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;

/**
 * Helper for Play's in-app billing (version 3). The host binds the billing service with a
 * BillingConnection, queries the inventory with an InventoryQuery and launches the purchase flow;
 * the helper checks the purchase the store returns against the app's public key, and consumes
 * purchases. Only one asynchronous operation runs at a time.
 */
public final class BillingHelper {

    /**
     * Gates logDebug only; logError always writes.
     */
    public boolean debugLog = false;

    public String debugTag = "BillingHelper";

    /**
     * Set by BillingConnection once the store reports in-app billing as supported; checkSetupDone
     * throws while it is false.
     */
    public boolean setupDone = false;

    /**
     * Once true, checkNotDisposed throws, and the connection and worker threads stop calling
     * listeners.
     */
    public boolean disposed = false;

    public Context context;

    public ServiceConnection serviceConn;

    /**
     * Set and cleared by BillingConnection as the service binds and unbinds.
     */
    public IInAppBillingService service;

    /**
     * True when the store answered 0 to the subscription support check during setup.
     */
    public boolean subscriptionsSupported = false;

    // request code of the running purchase flow
    public int requestCode;

    /**
     * Receives the outcome of handleActivityResult, with a Purchase only on success.
     */
    public PurchaseListener purchaseListener;

    public String purchasingItemType;

    // Base64 X.509 RSA public key the store's purchase signatures are checked with
    private final String publicKey;

    /**
     * Lock for the one-at-a-time rule; asyncOperation names the running operation for the error
     * message.
     */
    private boolean asyncInProgress = false;

    private String asyncOperation = "";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * Called through the handler passed to InventoryQuery, on that handler's thread.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface DonationListener {
        void onConsumeFinished(BillingResult result);
    }

    /**
     * Only stores its arguments; binding the service is left to the host, using a
     * BillingConnection.
     */
    public BillingHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): billing is not set up.");
            throw new IllegalStateException("Billing is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        // e.g. calling consumeAsync while an inventory query is running throws, and the message
        // names both operations.
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        // Clears the flag unconditionally, even when no operation was started.
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    public void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }

    public void logError(String msg) {
        Log.e(debugTag, "In-app billing error: " + msg);
    }

    /**
     * Response code of a store reply or of a purchase result's extras; a reply without one is OK.
     */
    public int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle counts the same as a bundle without a code, so it yields 0.
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null) {
            return 0;
        } else if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        logError("Unexpected type for response code: " + code.getClass().getName());
        throw new RuntimeException("Unexpected type for response code: " + code.getClass().getName());
    }

    public static String getResponseDesc(int code) {
        // 0 to 8 are store codes and the negative ones are the helper's own; anything else, e.g.
        // 42, gives "Unknown response 42".
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Network connection is down";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case -1001: return "Remote exception during billing operation";
            case -1002: return "Bad response received";
            case -1003: return "Purchase signature verification failed";
            case -1004: return "Send intent failed";
            case -1005: return "User cancelled";
            case -1006: return "Unknown purchase response";
            case -1008: return "Unknown error";
            case -1009: return "Subscriptions not available";
            default: return "Unknown response " + code;
        }
    }

    /**
     * Hands the store's answer to the purchase flow on to the purchase listener. Returns false if
     * the result is not for the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before any state check, so results meant for other requests pass through
        // untouched and return false.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Ends the purchase flow's async flag first, so the next operation can start even if this
        // result fails to parse.
        flagEndAsync();

        BillingResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new BillingResult(-1002, "Null data in purchase result.");
        } else {
            // Extras without a response code count as 0.
            int response = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // A purchase needs RESULT_OK and response 0, then both strings present, a verified
            // signature and parseable JSON; the first step that fails sets the result code.
            if (resultCode == Activity.RESULT_OK && response == 0) {
                if (purchaseData == null || signature == null) {
                    result = new BillingResult(-1008, "Purchase result without purchase data or signature.");
                } else if (!verifyPurchase(purchaseData, signature)) {
                    result = new BillingResult(-1003, "Signature verification failed.");
                } else {
                    try {
                        purchase = new Purchase(purchaseData);
                        result = new BillingResult(0, "Purchase successful.");
                    } catch (JSONException e) {
                        result = new BillingResult(-1002, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // e.g. RESULT_OK with response 7 reports 7, which getResponseDesc shows as "Item
                // already owned".
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled screen reports -1005 whatever the response code says.
                result = new BillingResult(-1005, "User canceled.");
            } else {
                result = new BillingResult(-1006, "Unknown purchase response.");
            }
        }
        logDebug("Purchase finished: " + result);

        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Runs the consume call on a new thread and posts the result back through a Handler made here,
     * so the calling thread needs a Looper and is the one that receives the callback.
     */
    public void consumeAsync(final Purchase purchase, final DonationListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        // Taken on the calling thread; the worker thread releases it after the service call.
        flagStartAsync("consume");
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    // Consumes by the purchase's token; a zero response means the purchase was
                    // consumed.
                    int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
                    result = new BillingResult(response, response == 0
                            ? "Consumed " + purchase.sku : "Error consuming " + purchase.sku);
                } catch (RemoteException e) {
                    result = new BillingResult(-1001, "Remote exception while consuming " + purchase.sku);
                }
                // Released before the callback is posted, so the listener can start another
                // operation.
                flagEndAsync();

                final BillingResult consumeResult = result;
                // No callback is posted once the helper is disposed.
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(consumeResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * True only if the signature is the store's signature of the purchase data under the app's
     * public key. A key that is not a valid RSA public key verifies nothing.
     */
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            // Checks a SHA1withRSA signature over the purchase data bytes against the
            // Base64-decoded signature.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64 in the signature, or any other exception here, likewise returns false
            // rather than throwing.
            logError("Purchase not verified: " + e);
            return false;
        }
    }
}
