// Stand-in for Google Play Billing, a store that takes no payment; see README.md.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    /**
     * The token is ignored here, unlike in the library.
     */
    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
