package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's listener of the connection state.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
