// Stand-in for Google Play Billing, a store that takes no payment; see README.md.
// Only tests build one, to play the store reporting a paid purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public interface PurchaseState {
        /**
         * Only PURCHASED is named; the library also defines PENDING and UNSPECIFIED_STATE.
         */
        int PURCHASED = 1;
    }

    private final String originalJson;
    private final JSONObject json;
    private final List<String> products = new ArrayList<>();

    /**
     * The signature is discarded, unlike the library's getSignature.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        json = new JSONObject(originalJson);
        JSONArray productIds = json.getJSONArray("productIds");
        for (int i = 0; i < productIds.length(); i++) {
            products.add(productIds.getString(i));
        }
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }
}
