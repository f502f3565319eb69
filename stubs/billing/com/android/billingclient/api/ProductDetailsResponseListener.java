// Stand-in for Play Billing's ProductDetailsResponseListener (the Play billing service can't run here).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
