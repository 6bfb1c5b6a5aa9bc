/*
 * Stand-in for com.android.billingclient.api.BillingClient of Play Billing 1.x (int response
 * codes; only 4.0+ is served, with another API). It answers unpaid: the connection is set up
 * (OK), queryPurchases finds no purchases, SKU details are given for the SKUs asked, and a
 * launched flow ends without a purchase (USER_CANCELED, null). Nothing here makes a purchase:
 * only test code in this package may fill the purchases map; those are then found by
 * queryPurchases and bought by a flow of that type. Callbacks come on the main looper, as the
 * library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = testPurchases.get(skuType);
        return new Purchase.PurchasesResult(OK, purchases == null ? new ArrayList<>() : new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) details.add(new SkuDetails(sku, params.getSkuType()));
        main.post(() -> responseListener.onSkuDetailsResponse(OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = testPurchases.get(params.getSkuDetails().getType());
        main.post(() -> {
            if (bought == null || bought.isEmpty()) listener.onPurchasesUpdated(USER_CANCELED, null);
            else listener.onPurchasesUpdated(OK, new ArrayList<>(bought));
        });
        return OK;
    }
}
