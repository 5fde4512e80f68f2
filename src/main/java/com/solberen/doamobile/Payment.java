package com.solberen.doamobile;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play Billing through the client DoamActivity builds. Owned purchases are restored once the
 * client connects; each finished purchase goes to Unity's StoreKitManager and is consumed.
 */
public class Payment {
    public static BillingClient billingClient = null;
    /** The activity a purchase flow runs in; set by DoamActivity.onStart. */
    static Activity activity = null;

    public static void setActivity(Activity mActivity) {
        activity = mActivity;
    }

    public static void connectToPlayBillingService() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("payment", "billing setup ===============  " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("payment", "billing service disconnected");
            }
        });
    }

    /**
     * Hands every purchase the account still owns (paid but not consumed) on to finishTransaction.
     */
    public static void getPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || result.getPurchasesList() == null) {
            Log.i("payment", "queryPurchases ===============  " + result.getResponseCode());
            return;
        }
        for (Purchase purchase : result.getPurchasesList()) {
            finishTransaction(purchase.getOriginalJson(), purchase.getSignature());
        }
    }

    /**
     * Sends the purchase JSON and its signature to Unity as {"originalJson":..,"signature":..},
     * then consumes the purchase so it can be bought again.
     */
    public static void finishTransaction(String originalJson, String signature) {
        try {
            Purchase purchase = new Purchase(originalJson, signature);
            JSONObject receipt = new JSONObject();
            receipt.put("originalJson", originalJson);
            receipt.put("signature", signature);
            UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchased", receipt.toString());

            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.i("payment", "consume ===============  " + billingResult.getResponseCode() + " " + purchaseToken);
                }
            });
        } catch (JSONException e) {
            UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "Bad purchase data");
        }
    }
}
