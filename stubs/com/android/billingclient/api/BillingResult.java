package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's result of a call: its response code.
 */
public class BillingResult {
    /**
     * Only the response code is kept, whereas the real result also carries a debug message.
     */
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.responseCode = responseCode;
            return result;
        }
    }
}
