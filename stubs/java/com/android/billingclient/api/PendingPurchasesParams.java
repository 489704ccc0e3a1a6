// Stand-in for com.android.billingclient.api.PendingPurchasesParams (Google Play Billing Library 8, which talks to the Play Store).
// Which kinds of pending purchases the app accepts.
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The library's builder also offers enablePrepaidPlans, which is missing here.
     */
    public static final class Builder {
        private boolean oneTimeProducts;

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
