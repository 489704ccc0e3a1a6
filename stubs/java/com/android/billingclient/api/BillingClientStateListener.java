// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing Library 8, which talks to the Play Store).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    /**
     * This stub's BillingClient never calls this.
     */
    void onBillingServiceDisconnected();
}
