/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api).
 * A plain stand-in written for this project: the response code of a billing call.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** One of BillingClient.BillingResponseCode. */
    public int getResponseCode() {
        return responseCode;
    }
}
