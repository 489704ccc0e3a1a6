// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Google Play Billing Library 8, which talks to the Play Store).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
