// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library 8, which talks to the Play Store).
// The outcome of a billing call: a BillingClient.BillingResponseCode and a message.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    /**
     * The library builds these through BillingResult.newBuilder(), which this stub lacks.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
