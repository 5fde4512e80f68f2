/* Stand-in for Google Play Billing's purchase update callback (part of the billing stand-in). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
