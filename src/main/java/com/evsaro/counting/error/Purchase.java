/*
 * Parses one store purchase record from its JSON text into the product id, the token and the
 * purchase time.
 */
package com.evsaro.counting.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product bought in the store, read from the purchase data the store returns.
 */
public final class Purchase {

    public String sku;

    public String token;

    public long purchaseTime;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.getString("productId");
        token = json.getString("purchaseToken");
        // optLong gives 0 when purchaseTime is absent, while the two getString calls above throw
        // JSONException when their keys are missing.
        purchaseTime = json.optLong("purchaseTime");
    }
}
