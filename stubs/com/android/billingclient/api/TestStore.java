/*
 * Part of the Google Play Billing stand-in (com.android.billingclient.api), written for this
 * project; the real library has no such class. It is what the stand-in store knows about the
 * products: empty by default, so everything stays unpaid. FOR TESTS ONLY: nothing in the app
 * calls its public methods, and nothing else (property, file, setting, intent) can change it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TestStore {

    /** skuType -> (sku -> price). */
    private static final Map<String, Map<String, String>> prices = new HashMap<>();
    /** skuType -> bought skus. */
    private static final Map<String, Set<String>> bought = new HashMap<>();

    private TestStore() { }

    /**
     * For tests only. Puts sku on sale as skuType (BillingClient.SkuType.INAPP or SUBS) at price:
     * product-details queries return it, so its purchase flow can be launched.
     */
    public static synchronized void setPrice(String skuType, String sku, String price) {
        Map<String, String> ofType = prices.get(skuType);
        if (ofType == null) {
            ofType = new HashMap<>();
            prices.put(skuType, ofType);
        }
        ofType.put(sku, price);
    }

    /**
     * For tests only. Marks sku of skuType bought: the owned-purchases query lists it (state
     * PURCHASED) and a purchase flow launched for it ends OK with that purchase.
     */
    public static synchronized void setBought(String skuType, String sku) {
        Set<String> ofType = bought.get(skuType);
        if (ofType == null) {
            ofType = new LinkedHashSet<>();
            bought.put(skuType, ofType);
        }
        ofType.add(sku);
    }

    /** For tests only. Back to the default: no prices, nothing bought. */
    public static synchronized void reset() {
        prices.clear();
        bought.clear();
    }

    static synchronized String priceOf(String skuType, String sku) {
        Map<String, String> ofType = prices.get(skuType);
        return ofType == null ? null : ofType.get(sku);
    }

    static synchronized boolean isBought(String skuType, String sku) {
        Set<String> ofType = bought.get(skuType);
        return ofType != null && ofType.contains(sku);
    }

    static synchronized List<String> boughtSkus(String skuType) {
        Set<String> ofType = bought.get(skuType);
        return ofType == null ? new ArrayList<String>() : new ArrayList<>(ofType);
    }
}
