/*
 * Store product entry that round-trips through a JSON string. toJson writes all nine fields under
 * one-letter keys, and the String constructor reads them back. Null, empty or malformed input
 * falls back to empty values. isValid needs every text field except extra to be non-empty and a
 * nonzero timestamp, so a reset item is never valid.
 */
package com.velberex.narodmon;

import org.json.JSONException;
import org.json.JSONObject;

class SkuItem {
    String sku;
    String title;
    String description;
    String price;
    String currency;
    int rank;
    String extra;
    int amount;
    long timestamp;

    SkuItem () {
        reset();
    }

    private void reset() {

        sku = "";
        title = "";
        description = "";
        price = "";
        currency = "";
        rank = 0;
        extra = "";
        amount = 0;
        timestamp = 0;
    }


    SkuItem(String json){
        // Missing keys default to empty or 0, so the item is valid only if the JSON carries every
        // required field.
        if (json != null && !json.isEmpty())
            try {
                JSONObject jo = new JSONObject (json);

                sku = jo.optString("s", "");
                title = jo.optString("t", "");
                description = jo.optString("d", "");
                price = jo.optString("p", "");
                currency = jo.optString("c", "");
                rank = jo.optInt("o", 0);
                extra = jo.optString("e", "");
                amount = jo.optInt("f", 0);
                timestamp = jo.optLong("m", 0);

            } catch (JSONException e) {
                reset();
            }
        else
            reset();
    }

    String toJson () {
        try {
            JSONObject jo = new JSONObject();

            jo.put("s", sku);
            jo.put("t", title);
            jo.put("d", description);
            jo.put("p", price);
            jo.put("c", currency);
            jo.put("o", rank);
            jo.put("e", extra);
            jo.put("f", amount);
            jo.put("m", timestamp);

            return jo.toString();

        } catch (JSONException ignored) {

        }
        // A JSON error yields an empty string, which the String constructor turns back into a
        // reset item.
        return "";
    }

    boolean isValid () {
        return sku!=null && title!=null && description!=null && price!=null && currency!=null &&
            !sku.isEmpty() && !title.isEmpty() && !description.isEmpty() && !price.isEmpty() &&
                !currency.isEmpty() && timestamp!=0;

    }
}
