/*
 * Stand-in for Google Play Billing's client (a billing service, not rebuilt here). It answers
 * unpaid: the account owns no purchases unless a test adds one to ownedPurchases, and no purchase
 * flow is started, so the purchases listener is never called. Connection, query and consumption
 * work on that list and answer at once.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The account's owned, unconsumed purchases: empty, so the store answers unpaid. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(ownedPurchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    ownedPurchases.remove(purchase);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        consumeListener.onConsumeResponse(result(code, ""), params.getPurchaseToken());
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
