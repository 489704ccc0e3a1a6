// Stand-in for com.android.billingclient.api.QueryProductDetailsResult (Google Play Billing Library 8, which talks to the Play Store).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {

    /**
     * This stub lacks the library's list of products that could not be fetched.
     */
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
