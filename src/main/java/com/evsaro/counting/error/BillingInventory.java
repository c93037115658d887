/*
 * Result holder that InventoryQuery fills through the package-private maps and callers read
 * through the getters. Each map is keyed by SKU, so a later entry for the same SKU replaces an
 * earlier one, and the getters return null for SKUs not present.
 */
package com.evsaro.counting.error;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the products owned and the details of the products asked for,
 * both by SKU.
 */
public final class BillingInventory {

    final Map<String, Purchase> purchases = new HashMap<>();

    final Map<String, MonthEntry> details = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public MonthEntry getSkuDetails(String sku) {
        return details.get(sku);
    }
}
