// Stand-in for Play Billing's BillingResult (the Play billing service can't run here).
package com.android.billingclient.api;

/**
 * Lacks Play Billing's debug message.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
