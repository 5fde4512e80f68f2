/* Stand-in for Google Play Billing's connection callback (part of the billing stand-in). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
