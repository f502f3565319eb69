// Stand-in for Play Billing's QueryPurchasesParams (the Play billing service can't run here).
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String productType;

    private QueryPurchasesParams() {
    }

    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    /**
     * Unchecked; Play Billing requires a product type.
     */
    public QueryPurchasesParams build() {
        return this;
    }
}
