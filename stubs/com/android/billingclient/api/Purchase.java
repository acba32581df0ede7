/*
 * Stand-in for Purchase of Play Billing Library 1.x: an owned purchase, read from the purchase
 * data JSON the store gives (keys orderId, packageName, productId, purchaseTime, purchaseToken).
 * Only a test makes one, for BillingClient.setPurchasesForTest.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject data;

    /** The stand-in does not check the store's signature. */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        data = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return data.optString("orderId");
    }

    public String getPackageName() {
        return data.optString("packageName");
    }

    public String getSku() {
        return data.optString("productId");
    }

    public long getPurchaseTime() {
        return data.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return data.optString("purchaseToken");
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
