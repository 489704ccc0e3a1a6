// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Google Play Billing Library 8, which talks to the Play Store).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
