// Stand-in for Play Billing's BillingClient (the Play billing service can't run here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and reports OK from inside this call; Play Billing connects
        // asynchronously and may later report a disconnect, which this stub never does.
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown. The listener runs before this returns, with the queued
        // purchase or USER_CANCELED, and the result is OK either way.
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase != null) {
            ownedPurchases.add(purchase);
        }
        if (listener != null) {
            if (purchase != null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The query parameters are ignored; every purchase in the static list, shared by all
        // clients, is returned.
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(ownedPurchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = products.get(product.productId);
            if (details != null) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    public static void addProductForTest(String productId, String name, String description, String basePlanId,
            String offerToken, long priceAmountMicros, String formattedPrice) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(
                formattedPrice, priceAmountMicros, ProductDetails.RecurrenceMode.INFINITE_RECURRING, "P1M");
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                basePlanId, null, offerToken, new ProductDetails.PricingPhases(Collections.singletonList(phase)));
        products.put(productId, new ProductDetails(productId, name, description, Collections.singletonList(offer)));
    }

    public static void setNextPurchaseForTest(Purchase purchase) {
        nextPurchase = purchase;
    }

    public static void addOwnedPurchaseForTest(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    public static void resetForTest() {
        products.clear();
        ownedPurchases.clear();
        nextPurchase = null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            // Nothing is checked here, whereas Play Billing's build() throws when no listener or
            // pending-purchase setting was given.
            return new BillingClient(listener);
        }
    }
}
