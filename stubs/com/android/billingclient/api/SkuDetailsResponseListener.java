/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient.api).
 * A plain stand-in written for this project: the product details asked for.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
