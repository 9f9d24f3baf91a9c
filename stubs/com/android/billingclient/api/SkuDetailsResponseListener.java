package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's listener of item queries.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
