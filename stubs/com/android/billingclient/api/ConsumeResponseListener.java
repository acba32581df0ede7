/*
 * Stand-in for ConsumeResponseListener of Play Billing Library 1.x.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
