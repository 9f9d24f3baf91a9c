package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's description of an item on sale.
 */
public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}
