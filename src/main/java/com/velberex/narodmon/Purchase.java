/*
 * Holds one in-app purchase record. It is built either from a Play Billing purchase plus user id,
 * price and fix, or from stored JSON, and toJson writes it back with the same keys. A null source
 * leaves every field empty or zero, so isValid returns false.
 */
package com.velberex.narodmon;

import org.json.JSONException;
import org.json.JSONObject;

class Purchase {
    String orderId;
    String packageName;
    long time;
    String sku;
    String token;
    String user;
    String price;
    int fix;

    /**
     * A null userId is stored as "". price is kept exactly as given.
     */
    Purchase(com.android.billingclient.api.Purchase old, String userId, String price, int fix){
        if (old != null){
            this.sku = old.getSku();
            this.token = old.getPurchaseToken();
            this.orderId = old.getOrderId();
            this.time = old.getPurchaseTime();
            this.packageName = old.getPackageName();

            this.fix = fix;
            this.price = price;

            if(userId != null) this.user = userId;
            else this.user = "";
        }
        else{
            clearFields();
        }
    }

    /**
     * Missing keys default to "" or 0. The key "orderID", with its capital letters, must match the
     * one toJson writes.
     */
    Purchase(JSONObject desc){
        if (desc != null){
            this.orderId = desc.optString("orderID","");
            this.packageName = desc.optString("package","");
            this.time = desc.optLong("time",0);
            this.token = desc.optString("token","");
            this.sku = desc.optString("sku","");
            this.user = desc.optString("user","");
            this.price = desc.optString("price","");
            this.fix = desc.optInt("fix",0);
        }
        else{
            clearFields();
        }
    }

    boolean isSameOrder(Purchase obj){
        // Compares order ids without regard to case. This throws if obj or its orderId is null.
        return obj.orderId.equalsIgnoreCase(this.orderId);
    }

    JSONObject toJson(){
        try {
            JSONObject desc = new JSONObject();

            desc.put("orderID",this.orderId);
            desc.put("package",this.packageName);
            desc.put("time",this.time);
            desc.put("token",this.token);
            desc.put("sku",this.sku);
            desc.put("user",this.user);
            desc.put("price",this.price);
            desc.put("fix",this.fix);

            return desc;
        } catch (JSONException e) {
            AppUtils.logMessage("MyDonate","json error in purchaseToJson: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only sku, token and orderId must be present and non-empty. Package, time, user, price and
     * fix are not checked.
     */
    boolean isValid(){
        return ((sku != null)&&(!sku.isEmpty())&&(token != null)&&(!token.isEmpty())&&(orderId != null)&&(!orderId.isEmpty()));
    }

    private void clearFields(){
        this.orderId = "";
        this.packageName = "";
        this.time = 0;
        this.token = "";
        this.sku = "";
        this.user = "";
        this.price = "";
        this.fix = 0;
    }
}
