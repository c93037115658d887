/*
 * Holds the three store product ids, the store details loaded for them and the plan picked for
 * checkout. getPlanName maps a product id to the server's plan name with a fixed switch. The price
 * getters search monthEntries by planId, so until the inventory query has filled the list they
 * give empty text or 0.
 */
package com.evsaro.counting.error;

import java.util.List;

/**
 * The plans sold in the store: their product ids (consumable, one month each), the store's prices
 * once the inventory query has loaded them, and the plan the user has selected.
 */
public final class PlanNames {

    public final String firstSku = "first_type_subscription";

    public final String secondSku = "second_type_subscription";

    public final String lastSku = "last_type_subscription";

    // store details of the three plans, null until the inventory query finishes
    public List<MonthEntry> monthEntries;

    public Selection selection = new Selection();

    /**
     * The plan chosen for checkout: its product id, plan type (1 = 100 items, 2 = 500 items,
     * 3 = unlimited), name and price text.
     */
    public static final class Selection {

        public String sku;

        public int planType;

        public String name;

        public String priceText;
    }

    /**
     * Plan name the server knows the product by.
     */
    public static String getPlanName(String sku) {
        // A switch on a String throws NullPointerException for a null sku, and any id other than
        // the three fixed ones gives an empty name.
        switch (sku) {
            case "first_type_subscription":
                return "100 Items";
            case "second_type_subscription":
                return "500 Items";
            case "last_type_subscription":
                return "Unlimited";
            default:
                return "";
        }
    }

    // price as the store formats it; empty until the prices are loaded
    public String getPriceText(String sku) {
        MonthEntry entry = getEntry(sku);
        return entry != null ? entry.price : "";
    }

    public double getPriceAmount(String sku) {
        MonthEntry entry = getEntry(sku);
        // The amount is priceMicros divided by one million, so 4990000 gives 4.99; with no
        // matching entry it is 0.
        return entry != null ? entry.priceMicros / 1000000.0 : 0;
    }

    public String getCurrency(String sku) {
        MonthEntry entry = getEntry(sku);
        return entry != null ? entry.currency : "";
    }

    private MonthEntry getEntry(String sku) {
        if (monthEntries != null) {
            for (MonthEntry entry : monthEntries) {
                // The first entry whose planId matches wins. No match, or no list yet, gives null,
                // which the three getters turn into their empty defaults.
                if (entry.planId.equals(sku)) {
                    return entry;
                }
            }
        }
        return null;
    }
}
