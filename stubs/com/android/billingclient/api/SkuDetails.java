/*
 * Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api).
 * A plain stand-in written for this project: a product on sale and its price.
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /** BillingClient.SkuType.INAPP or SUBS. */
    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }
}
