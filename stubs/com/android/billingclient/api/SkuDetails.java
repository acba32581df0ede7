/*
 * Stand-in for SkuDetails of Play Billing Library 1.x. The stand-in store has no catalogue of its
 * own: it lists each sku asked for under its own id as title and description, at one unit of the
 * default locale's currency.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;

public class SkuDetails {
    private static final long PRICE_MICROS = 1000000;

    private final String sku;
    private final String price;
    private final String currencyCode;

    SkuDetails(String sku) {
        this.sku = sku;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        price = format.format(PRICE_MICROS / 1000000.0);
        currencyCode = format.getCurrency().getCurrencyCode();
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return PRICE_MICROS;
    }

    public String getPriceCurrencyCode() {
        return currencyCode;
    }
}
