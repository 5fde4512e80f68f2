/*
 * Checks how purchases flow from the billing client to Unity, reading Unity's messages from the
 * "Unity" log tag through ShellJobsTest.logs. paid adds a purchase to
 * BillingClient.ownedPurchases, and a purchase leaving that list is how consumption is checked.
 * forgetPurchases clears the list after every test so that a purchase cannot be restored by the
 * next test's start.
 */
package com.solberen.doamobile;

import static com.solberen.doamobile.ShellJobsTest.idle;
import static com.solberen.doamobile.ShellJobsTest.logs;
import static com.solberen.doamobile.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Purchases through Payment and DoamActivity.onPurchasesUpdated. The billing stand-in answers
 * unpaid; these tests alone hand it a paid purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The original purchase JSON. The restore test expects it to reach Unity unchanged as
     * originalJson.
     */
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\"}";

    private static Purchase paid() throws Exception {
        Purchase purchase = new Purchase(JSON, "signature-1");
        BillingClient.ownedPurchases.add(purchase);
        return purchase;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @After
    public void forgetPurchases() {
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void startRestoresAnOwnedPurchaseToUnityAndConsumesIt() throws Exception {
        paid();
        start();
        String message = logs("Unity").get(0);
        assertTrue(message.startsWith("StoreKitManager.productPurchased("));
        // Cuts out the text between the first "(" and the final character, leaving the receipt
        // object with originalJson and signature.
        JSONObject receipt = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertEquals(JSON, receipt.getString("originalJson"));
        assertEquals("signature-1", receipt.getString("signature"));
        assertTrue(BillingClient.ownedPurchases.isEmpty());
    }

    @Test
    public void purchaseOutcomesReachUnity() throws Exception {
        DoamActivity activity = start().get();
        // An OK result with a purchase restores it to Unity and consumes it, so the list is empty
        // after idling.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(paid()));
        idle();
        assertTrue(BillingClient.ownedPurchases.isEmpty());
        // A list holding only null adds nothing to Unity's log. In the expected list, the next
        // entry after the first restore is the cancel from USER_CANCELED.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.<Purchase>singletonList(null));
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        paid();
        // ITEM_ALREADY_OWNED gives a failure message and then a fresh restore of the purchase
        // added just above, which is consumed again (checked at the end).
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        // After the connection ends, the remaining three results produce only "No google play"
        // messages.
        Payment.billingClient.endConnection();
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), null);
        activity.onPurchasesUpdated(result(6), null);
        idle();

        String restored = logs("Unity").get(0);
        assertTrue(restored.startsWith("StoreKitManager.productPurchased({"));
        assertEquals(Arrays.asList(restored,
                "StoreKitManager.purchaseCanceled()",
                "StoreKitManager.productPurchaseFailed(The purchase failed because the item is already owned)",
                restored,
                "StoreKitManager.productPurchaseFailed(No google play)",
                "StoreKitManager.purchaseCanceled(No google play)",
                "StoreKitManager.productPurchaseFailed(No google play)"), logs("Unity"));
        assertTrue(BillingClient.ownedPurchases.isEmpty());
    }
}
