// Stand-in for Play Billing's Purchase (the Play billing service can't run here).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    /**
     * Play Billing also defines UNSPECIFIED_STATE as 0.
     */
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;

    /**
     * Play Billing's constructor instead takes purchase JSON and a signature.
     */
    public Purchase(List<String> products, String purchaseToken, int purchaseState, String obfuscatedAccountId) {
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.accountIdentifiers = obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }
}
