/*
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api).
 * A plain stand-in written for this project: the outcome of BillingClient.startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
