package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's listener of consume requests.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
