// Stand-in for Google Play Billing, a store that takes no payment; see README.md.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static PendingPurchasesParams newBuilder() {
        return new PendingPurchasesParams();
    }

    /**
     * Sets nothing here, unlike the library.
     */
    public PendingPurchasesParams enableOneTimeProducts() {
        return this;
    }

    public PendingPurchasesParams build() {
        return this;
    }
}
