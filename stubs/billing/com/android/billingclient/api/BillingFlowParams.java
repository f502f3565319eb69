// Stand-in for Play Billing's BillingFlowParams (the Play billing service can't run here).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    String obfuscatedAccountId;
    List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams() {
    }

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        return this;
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
        return this;
    }

    /**
     * Returns this same object and checks nothing, whereas Play Billing's build() rejects a
     * missing or empty product list.
     */
    public BillingFlowParams build() {
        return this;
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        private ProductDetailsParams() {
        }

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
            this.productDetails = productDetails;
            return this;
        }

        public ProductDetailsParams setOfferToken(String offerToken) {
            this.offerToken = offerToken;
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
