/*
 * Parses one store SKU details JSON string into public fields, all in the constructor.
 */
package com.evsaro.counting.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one monthly plan: its product id and price, read from the store's SKU details.
 */
public final class MonthEntry {

    public String planId;

    // price as the store formats it, e.g. "$4.99"
    public String price;

    /**
     * Price in millionths of the currency unit, e.g. 4990000 for 4.99.
     */
    public long priceMicros;

    public String currency;

    /**
     * productId and price are required, so a string without them throws JSONException; missing
     * optional fields take org.json's defaults, 0 for the micros.
     */
    public MonthEntry(String skuDetails) throws JSONException {
        JSONObject json = new JSONObject(skuDetails);
        planId = json.getString("productId");
        price = json.getString("price");
        priceMicros = json.optLong("price_amount_micros");
        currency = json.optString("price_currency_code");
    }
}
