// Stand-in for Google Play Billing, a store that takes no payment; see README.md.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // This store never drops its connection nor takes a purchase by itself: these keep the builder's form.
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    protected BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private BillingResult answer(int responseCode) {
        return new BillingResult(ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The feature name is ignored: once connected, every feature counts as supported, while the
     * library answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return answer(BillingResponseCode.OK);
    }

    public void startConnection(BillingClientStateListener listener) {
        // The listener runs before startConnection returns, while the library calls it back later.
        ready = true;
        listener.onBillingSetupFinished(answer(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        // Products come from a local JSON file that is read on every query, not from Google Play;
        // a missing or malformed file throws IllegalStateException instead of giving an error
        // code.
        String path = System.getProperty("billing.catalogue", "stubs/catalogue.json");
        try {
            JSONArray catalogue = ready ? new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)) : new JSONArray();
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject product = catalogue.getJSONObject(i);
                for (QueryProductDetailsParams.Product wanted : params.productList) {
                    if (wanted.productId.equals(product.getString("id")) && wanted.productType.equals(product.getString("type"))) {
                        found.add(new ProductDetails(product));
                        break;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the catalogue " + path, e);
        }
        listener.onProductDetailsResponse(answer(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    // Nobody pays here: each purchase ends as if the player had cancelled it.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        purchasesUpdatedListener.onPurchasesUpdated(answer(BillingResponseCode.USER_CANCELED), null);
        return answer(BillingResponseCode.OK);
    }

    // The store holds no purchase, so no token is owned.
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(answer(BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(answer(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), new ArrayList<>());
    }
}
