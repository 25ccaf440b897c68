/*
 * Builds the JSON array strings that are sent to the game. Product details shrink to their id and
 * type. A mixed list keeps each purchase as its store JSON and quotes each plain string.
 */
package com.cg.android.iap;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;
import java.util.StringJoiner;

import org.json.JSONObject;

public class Convert {

    public static String toJson(QueryProductDetailsResult result) {
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (ProductDetails product : result.getProductDetailsList()) {
            json.add("{\"id\":" + JSONObject.quote(product.getProductId())
                    + ",\"type\":" + JSONObject.quote(product.getProductType()) + "}");
        }
        return json.toString();
    }

    public static String toJson(List<?> items) {
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (Object item : items) {
            // Any item that is not a Purchase is cast to String, so an item of another type throws
            // ClassCastException.
            json.add(item instanceof Purchase ? ((Purchase) item).getOriginalJson() : JSONObject.quote((String) item));
        }
        return json.toString();
    }
}
