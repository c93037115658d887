/*
 * Service connection that finishes billing setup once the billing service binds.
 * onServiceConnected stores the service interface on the shared BillingHelper and asks whether
 * in-app purchases and subscriptions are supported under billing version 3. It sets setupDone only
 * when in-app purchases are supported, then reports a BillingResult to the setup listener.
 * onServiceDisconnected clears the stored interface.
 */
package com.evsaro.counting.error;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connection to Play's billing service: once bound, checks that in-app billing (version 3) is
 * supported, marks the helper as set up and reports to the setup listener.
 */
public final class BillingConnection implements ServiceConnection {

    private final BillingHelper helper;

    private final BillingHelper.SetupListener listener;

    public BillingConnection(BillingHelper helper, BillingHelper.SetupListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A helper disposed of before the bind completed gets no service and no setup callback.
        if (helper.disposed) {
            return;
        }
        helper.logDebug("Billing service connected.");
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        String packageName = helper.context.getPackageName();

        BillingResult result;
        try {
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            // Any non-zero code is reported unchanged and setupDone stays false, so checkSetupDone
            // keeps rejecting operations.
            if (response != 0) {
                result = new BillingResult(response, "Error checking for billing v3 support.");
            } else {
                // Subscriptions are checked only after in-app support is confirmed; a non-zero
                // answer here just records false, and setup still succeeds.
                helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
                helper.setupDone = true;
                result = new BillingResult(0, "Setup successful.");
            }
        } catch (RemoteException e) {
            // -1001 is the helper's own code for a remote exception, as getResponseDesc maps it.
            result = new BillingResult(-1001, "RemoteException while setting up in-app billing.");
        }

        if (listener != null) {
            listener.onSetupFinished(result);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.logDebug("Billing service disconnected.");
        helper.service = null;
    }
}
