/* Stand-in for Google Play Billing's consume callback (part of the billing stand-in). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
