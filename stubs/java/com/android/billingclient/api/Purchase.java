// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library 8, which talks to the Play Store).
// A purchase held by the stand-in store; only BillingClient.setTestPurchase makes one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> products;
    private final String purchaseToken;
    private final String orderId;
    private final long purchaseTime;
    private final int purchaseState;
    boolean acknowledged;

    /**
     * The library builds a Purchase from the purchase JSON and its signature and offers
     * getOriginalJson and getSignature; this stub has neither.
     */
    Purchase(String productId, String purchaseToken, String orderId, long purchaseTime, int purchaseState) {
        this.products = Collections.singletonList(productId);
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{products=" + products + ", orderId=" + orderId + ", state=" + purchaseState
                + ", acknowledged=" + acknowledged + "}";
    }
}
