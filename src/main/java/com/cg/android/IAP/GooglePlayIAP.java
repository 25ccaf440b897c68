/*
 * Bridges a Unity game to the Google Play Billing library, sending every result back to Unity as a
 * named message through UnityBridge.send. One shared instance owns the BillingClient. The caller
 * connects with StartConnection, then calls QueryProducts with a JSON catalog: its raw text is
 * kept for later type lookups, and the fetched ProductDetails are cached. Price lookups and
 * Purchase read only that cache, so they find nothing until a product query has succeeded.
 * Purchase results arrive in onPurchasesUpdated, which consumes or acknowledges them; both it and
 * Restore feed the purchases list that isAlreadyPurchased reads.
 */
package com.cg.android.IAP;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cg.android.iap.Convert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAP implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    /**
     * Replaced as a whole by each successful QueryProducts callback; the price getters and
     * Purchase search only this list.
     */
    private List<ProductDetails> cachedProducts = new ArrayList<>();
    private Activity unityActivity;
    private static GooglePlayIAP instance;
    /**
     * Stays null until Restore succeeds or a non-consumable or subscription purchase is
     * acknowledged in onPurchasesUpdated; isAlreadyPurchased treats null as owning nothing.
     */
    private List<Purchase> purchases;

    private GooglePlayIAP(Activity unityActivity) {
        this.unityActivity = unityActivity;
        // The client reports purchase results to this object as its PurchasesUpdatedListener. It
        // accepts pending one-time purchases and enables automatic service reconnection.
        billingClient = BillingClient
                .newBuilder(unityActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .enableAutoServiceReconnection()
                .build();
    }

    public static GooglePlayIAP getInstance(Activity unityActivity) {
        // Only the first call builds the client, so the Activity passed on later calls is ignored
        // and the first one is used for every billing flow.
        if (instance == null) {
            instance = new GooglePlayIAP(unityActivity);
        }
        return instance;
    }

    public boolean IsBillingAvailable() {
        // Billing counts as available only when the client is connected and also reports the
        // product-details feature as supported.
        return billingClient != null && billingClient.isReady()
                && billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }


    public void StartConnection() {

        boolean available = IsBillingAvailable();

        // Unity always gets the current availability at once; the connection result, if any,
        // follows later as a separate message.
        if (available)
            UnityBridge.send("OnBillingAvailable", "true");

        else
            UnityBridge.send("OnBillingAvailable", "false");

        if (!available) {
            // A connection is started only when billing is not already usable. OnBillingReady
            // carries the numeric setup response code, and a later disconnect sends
            // OnBillingDisconnected with an empty payload.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    UnityBridge.send("OnBillingReady", billingResult.getResponseCode() + "");
                }

                @Override
                public void onBillingServiceDisconnected() {
                    UnityBridge.send("OnBillingDisconnected", "");
                }
            });
        }


    }

    public void endBillingConnection() {
        if (billingClient != null)
             billingClient.endConnection();
    }


    public void QueryProducts(String productsJson) {

        // The raw text is stored before parsing, so isConsumable, isNonConsumable and
        // isSubscription read it even if the parse below fails.
        QueryProductsJson = productsJson;
        try {
            JSONObject jsonObject = new JSONObject(productsJson);
            // Expects an object such as
            // {"items":[{"id":"gem_pack","type":"inapp","inapp_type":"Consumable"}]}. A missing
            // "items", "id" or "type" throws, and the catch below only prints it, so no request is
            // made and no message is sent.
            JSONArray itemsArray = jsonObject.getJSONArray("items");
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject jsonObjectProduct = itemsArray.getJSONObject(i);
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(jsonObjectProduct.getString("id"))
                        .setProductType(jsonObjectProduct.getString("type"))
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(products)
                    .build();
            billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // On failure the cache keeps its previous contents.
                    UnityBridge.send("OnQueryProductsFailed", String.valueOf(billingResult.getResponseCode()));
                    return;
                }
                cachedProducts.clear();
                cachedProducts.addAll(productDetailsResult.getProductDetailsList());
                UnityBridge.send("OnProductsReceived", Convert.toJson(productDetailsResult));
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the base one-time price, then lets each offer that has a real offer id overwrite it,
     * so the last such offer wins. For example, a base price plus offers [no id, id "sale"]
     * returns the "sale" price. The result is "Product_Not_Found" when the id is not cached.
     */
    public String GetProductPriceFromStore(String id) {
        String price = "Product_Not_Found";
        if (cachedProducts != null && cachedProducts.size() > 0) {
            for (byte i = 0; i < cachedProducts.size(); i++) {
                if (cachedProducts.get(i).getProductId().equals(id)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = cachedProducts.get(i).getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        price = offerDetails.getFormattedPrice();
                    }
                    List<ProductDetails.OneTimePurchaseOfferDetails> offerDetailsList = cachedProducts.get(i).getOneTimePurchaseOfferDetailsList();
                    if (offerDetailsList != null) {
                        for (byte j = 0; j < offerDetailsList.size(); j++) {
                            String offerId = offerDetailsList.get(j).getOfferId();
                            // The literal text "null" is skipped as well as a Java null, so only
                            // offers with a usable id count.
                            if (offerId != null && !offerId.equals("null")) {
                                price = offerDetailsList.get(j).getFormattedPrice();
                            }
                        }
                    }

                    break;
                }
            }
        }

        return price;
    }

    /**
     * Returns the discount percentage of the last offer that has both an offer id and discount
     * info, as text. If the product is missing or no offer qualifies, the result is "0".
     */
    public String GetProductOfferPercentageFromStore(String productId) {
        int percentage = 0;
        if (cachedProducts != null && cachedProducts.size() > 0) {
            for (byte i = 0; i < cachedProducts.size(); i++) {
                if (cachedProducts.get(i).getProductId().equals(productId)) {
                    List<ProductDetails.OneTimePurchaseOfferDetails> offerDetailsList = cachedProducts.get(i).getOneTimePurchaseOfferDetailsList();
                    if (offerDetailsList != null) {
                        for (byte j = 0; j < offerDetailsList.size(); j++) {
                            String offerId = offerDetailsList.get(j).getOfferId();
                            if (offerId != null && !offerId.equals("null")) {
                                ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo discountDisplayInfo = offerDetailsList.get(j).getDiscountDisplayInfo();
                                if (discountDisplayInfo != null) {
                                    percentage = discountDisplayInfo.getPercentageDiscount();
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        return String.valueOf(percentage);
    }

    /**
     * Unlike GetProductPriceFromStore, this ignores offers and returns only the base one-time
     * price, so a subscription product, which has no such price, yields "Product_Not_Found".
     */
    public String GetProductOriginalPriceFromStore(String id) {
        if (cachedProducts != null && cachedProducts.size() > 0) {
            for (byte i = 0; i < cachedProducts.size(); i++) {
                if (cachedProducts.get(i).getProductId().equals(id)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = cachedProducts.get(i).getOneTimePurchaseOfferDetails();
                    if (offerDetails != null) {
                        return offerDetails.getFormattedPrice();
                    } else {
                        return "Product_Not_Found";
                    }
                }
            }
        } else {
            return "Product_Not_Found";
        }
        return "Product_Not_Found";
    }


    /**
     * Only products already in the cache can be bought. The billing result is not read here; the
     * outcome arrives later in onPurchasesUpdated.
     */
    public void Purchase(String productId) {
        ProductDetails productDetails = null;

        for (ProductDetails product : cachedProducts) {
            if (product.getProductId().equals(productId)) {
                productDetails = product;
                break;
            }
        }

        if (productDetails == null) {
            // Handle the case when the productId is not found
            UnityBridge.send("OnPurchaseFailed", "NOT_FOUND");
            return;
        }


        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);


        // For one-time products, the first offer with a real id and a token is used, and with no
        // such offer no token is set. For any other type, the first subscription offer's token is
        // used.
        if (productDetails.getProductType().equals("inapp")) {

            List<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseOfferList = productDetails.getOneTimePurchaseOfferDetailsList();
            if (oneTimePurchaseOfferList != null) {
                for (byte s = 0; s < oneTimePurchaseOfferList.size(); s++) {
                    if (oneTimePurchaseOfferList.get(s).getOfferId() != null && !oneTimePurchaseOfferList.get(s).getOfferId().equals("null") && oneTimePurchaseOfferList.get(s).getOfferToken()!=null) {
                        productDetailsParams.setOfferToken(oneTimePurchaseOfferList.get(s).getOfferToken());
                        break;
                    }
                }
            }
        } else {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                productDetailsParams.setOfferToken(subscriptionOfferDetails.get(0).getOfferToken());
            }
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams.build()))
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(unityActivity, billingFlowParams);
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // OK with a null list falls through to OnPurchaseFailed with code OK. Other codes, such as
        // a user cancel, also report only their numeric code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

            // Only the first purchase's receipt and product ids are sent to Unity, even when the
            // list holds several purchases.
            String purchaseData = list.get(0).getOriginalJson();
            List<String> products = list.get(0).getProducts();


            for (Purchase purchase : list) {
                List<String> productsInPurchase = purchase.getProducts();
                // Each purchase is classified by its first product id against the stored catalog
                // JSON. A purchased consumable is consumed, which also acknowledges it, so it is
                // never acknowledged separately.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isConsumable(productsInPurchase.get(0))) {
                    consumeProduct(purchase.getPurchaseToken());
                } else {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        // Purchases that are already acknowledged are neither acknowledged again
                        // nor added to the purchases list here.
                        if (!purchase.isAcknowledged()) {
                            Acknowledge(purchase.getPurchaseToken());

                            if (isNonConsumable(productsInPurchase.get(0)) || isSubscription(productsInPurchase.get(0))) {
                                if (purchases == null) {
                                    purchases = new ArrayList<>();
                                }
                                // The contains check keeps a purchase delivered twice from being
                                // listed twice.
                                if (!purchases.contains(purchase)) {
                                    purchases.add(purchase);
                                }
                            }
                        }
                    }

                }
            }

            // A pending first purchase sends nothing to Unity; only the PURCHASED state triggers
            // the receipt and update messages.
            if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                UnityBridge.send("OnPurchaseReceipt", purchaseData);
                UnityBridge.send("OnPurchaseUpdated", Convert.toJson(products));
            }


        } else {

            UnityBridge.send("OnPurchaseFailed", String.valueOf(billingResult.getResponseCode()));
        }

    }

    /**
     * Sends OnPurchaseAcknowledged with the numeric response code whether or not acknowledging
     * succeeded.
     */
    public void Acknowledge(String token) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            UnityBridge.send("OnPurchaseAcknowledged", billingResult.getResponseCode() + "");
        });
    }

    private void consumeProduct(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        // On success Unity receives the consumed purchase token rather than the product id.
        billingClient.consumeAsync(params, (billingResult, token) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                UnityBridge.send("OnProductConsumed", token);
            } else {


                UnityBridge.send("OnConsumeFailed", String.valueOf(billingResult.getResponseCode()));
            }

        });
    }


    /**
     * Runs two independent async queries, one for one-time products and one for subscriptions, and
     * each reports its own completion or OnRestoreFailed message.
     */
    public void Restore() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The one-time result replaces the purchases list outright, while the subscription
                // callback below appends to it.
                purchases = list;
                List<String> purchaseIds = new ArrayList<>();
                for (Purchase purchase : purchases) {

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        // Owned consumables are consumed again during restore, so they are
                        // reported but do not stay owned; other purchased items are acknowledged
                        // if still pending.
                        if (isConsumable(purchase.getProducts().get(0))) {
                            consumeProduct(purchase.getPurchaseToken());
                        } else if (!purchase.isAcknowledged()) {
                            Acknowledge(purchase.getPurchaseToken());
                        }

                    }

                    // Every returned purchase is listed by its first product id, whatever its
                    // state.
                    purchaseIds.add(purchase.getProducts().get(0));
                }

                UnityBridge.send("OnRestoreInAppCompleted", Convert.toJson(purchaseIds));


            } else {
                UnityBridge.send("OnRestoreFailed", String.valueOf(billingResult.getResponseCode()));
            }

        });


        QueryPurchasesParams queryPurchasesSubsParams = QueryPurchasesParams.newBuilder().setProductType("subs").build();
        billingClient.queryPurchasesAsync(queryPurchasesSubsParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases == null) {
                    purchases = new ArrayList<>();
                }
                purchases.addAll(list);
                // Unlike the one-time branch, this sends the serialized Purchase objects
                // themselves, with no acknowledging or consuming.
                UnityBridge.send("OnRestoreSubsCompleted", Convert.toJson(list));
            } else {
                UnityBridge.send("OnRestoreFailed", String.valueOf(billingResult.getResponseCode()));
            }

        });
    }

    /**
     * Raw catalog JSON saved by QueryProducts; null until it is first called, which makes all
     * three type checks return false.
     */
    private String QueryProductsJson;

    /**
     * The catalog is re-parsed on every call. The first item whose id matches decides the result.
     * A matching item without "inapp_type", or malformed JSON, raises a RuntimeException that
     * wraps the JSONException.
     */
    public boolean isConsumable(String id) {
        if (QueryProductsJson == null || QueryProductsJson.isEmpty()) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(QueryProductsJson);
            JSONArray itemsArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject jsonObjectProduct = itemsArray.getJSONObject(i);
                if (id.equals(jsonObjectProduct.getString("id"))) {
                    // Consumable needs type "inapp" and inapp_type "Consumable", compared ignoring
                    // case.
                    return jsonObjectProduct.getString("type").equals("inapp") && jsonObjectProduct.getString("inapp_type").equalsIgnoreCase("Consumable");
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    public boolean isNonConsumable(String id) {
        if (QueryProductsJson == null || QueryProductsJson.isEmpty()) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(QueryProductsJson);
            JSONArray itemsArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject jsonObjectProduct = itemsArray.getJSONObject(i);
                if (id.equals(jsonObjectProduct.getString("id"))) {
                    // Needs type "inapp" and inapp_type "NonConsumable", compared ignoring case.
                    return jsonObjectProduct.getString("type").equals("inapp") && jsonObjectProduct.getString("inapp_type").equalsIgnoreCase("NonConsumable");
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    public boolean isSubscription(String id) {
        if (QueryProductsJson == null || QueryProductsJson.isEmpty()) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(QueryProductsJson);
            JSONArray itemsArray = jsonObject.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject jsonObjectProduct = itemsArray.getJSONObject(i);
                if (id.equals(jsonObjectProduct.getString("id"))) {
                    // Both fields must be exactly "subs", and this comparison is case-sensitive,
                    // unlike the other two checks.
                    return jsonObjectProduct.getString("type").equals("subs") && jsonObjectProduct.getString("inapp_type").equals("subs");
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return false;
    }


    /**
     * Matches only the first product id of each recorded purchase and does not check the purchase
     * state, so it reflects whatever Restore or onPurchasesUpdated last stored.
     */
    public boolean isAlreadyPurchased(String productId) {
        if (purchases != null) {
            for (Purchase p : purchases) {
                if (p.getProducts().get(0).equals(productId))
                    return true;
            }
        }
        return false;
    }
}
