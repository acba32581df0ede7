/*
 * Stand-in for BillingClient of Play Billing Library 1.x. The billing service is not rebuilt and
 * answers unpaid: nothing is owned, and a purchase flow ends as cancelled by the user. The store
 * lists each sku that is asked for (see SkuDetails). Only a test may set owned purchases, through
 * setPurchasesForTest; those can then be queried and consumed. Answers come later on the main
 * thread, as the real library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    /** The purchases the device's account owns; empty unless a test sets them. */
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: sets what the account owns. Nothing in the app calls it. */
    public static void setPurchasesForTest(List<Purchase> purchases) {
        synchronized (owned) {
            owned.clear();
            owned.addAll(purchases);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(OK);
            }
        });
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
            details.add(new SkuDetails(sku));
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(OK, details);
            }
        });
    }

    /** The flow starts, and ends unpaid: the listener hears USER_CANCELED with no purchases. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(USER_CANCELED, null);
            }
        });
        return OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(OK, new ArrayList<>(owned));
        }
    }

    /** Consuming removes an owned purchase; a token that no owned purchase has is ITEM_NOT_OWNED. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean consumed = false;
        synchronized (owned) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext() && !consumed; )
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    it.remove();
                    consumed = true;
                }
        }
        final int responseCode = consumed ? OK : ITEM_NOT_OWNED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
