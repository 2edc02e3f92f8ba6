/*
 * Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient.api).
 * A plain stand-in written for this project: the owned purchases of one type.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
