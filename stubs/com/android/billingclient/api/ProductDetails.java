// Stand-in for Google Play Billing, a store that takes no payment; see README.md.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();

    /**
     * Unlike the library's, this object comes from one catalogue entry, and an entry without an
     * offers array makes it throw.
     */
    ProductDetails(JSONObject product) throws JSONException {
        productId = product.getString("id");
        productType = product.getString("type");
        JSONArray offerArray = product.getJSONArray("offers");
        for (int i = 0; i < offerArray.length(); i++) {
            offers.add(new OneTimePurchaseOfferDetails(offerArray.getJSONObject(i)));
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    private boolean isInApp() {
        return productType.equals("inapp");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (isInApp()) {
            for (OneTimePurchaseOfferDetails offer : offers) {
                if (offer.offerId == null) {
                    return offer;
                }
            }
        }
        return null;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return isInApp() ? offers : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (isInApp()) {
            return null;
        }
        // Each subscription offer carries only an offer token; the library's offers also hold a
        // base plan id and pricing phases.
        List<SubscriptionOfferDetails> subscriptionOffers = new ArrayList<>();
        for (OneTimePurchaseOfferDetails offer : offers) {
            subscriptionOffers.add(new SubscriptionOfferDetails(offer.offerToken));
        }
        return subscriptionOffers;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final String formattedPrice;
        private final DiscountDisplayInfo discountDisplayInfo;

        OneTimePurchaseOfferDetails(JSONObject offer) throws JSONException {
            offerId = offer.optString("offerId", null);
            offerToken = offer.getString("offerToken");
            formattedPrice = offer.getString("formattedPrice");
            discountDisplayInfo = offer.has("percentageDiscount") ? new DiscountDisplayInfo(offer.getInt("percentageDiscount")) : null;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return discountDisplayInfo;
        }

        public static class DiscountDisplayInfo {
            private final int percentageDiscount;

            DiscountDisplayInfo(int percentageDiscount) {
                this.percentageDiscount = percentageDiscount;
            }

            public int getPercentageDiscount() {
                return percentageDiscount;
            }
        }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
