// Stand-in for Play Billing's QueryProductDetailsParams (the Play billing service can't run here).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    List<Product> productList = List.of();

    private QueryProductDetailsParams() {
    }

    public static QueryProductDetailsParams newBuilder() {
        return new QueryProductDetailsParams();
    }

    public QueryProductDetailsParams setProductList(List<Product> productList) {
        this.productList = productList;
        return this;
    }

    /**
     * Unchecked; Play Billing requires a non-empty product list.
     */
    public QueryProductDetailsParams build() {
        return this;
    }

    public static final class Product {
        String productId;
        String productType;

        private Product() {
        }

        public static Product newBuilder() {
            return new Product();
        }

        public Product setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Product setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Unchecked; Play Billing requires id and type.
         */
        public Product build() {
            return this;
        }
    }
}
