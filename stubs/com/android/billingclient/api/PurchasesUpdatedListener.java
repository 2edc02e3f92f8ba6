/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api).
 * A plain stand-in written for this project: the outcome of a purchase flow; purchases is null
 * unless the result is OK.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
