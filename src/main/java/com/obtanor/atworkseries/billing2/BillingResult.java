package com.obtanor.atworkseries.billing2;

/**
 * Result of a billing operation: the Play Billing response code (0 is success) and a message.
 */
public class BillingResult {
    private final int responseCode;
    private final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    BillingResult(com.android.billingclient.api.BillingResult result) {
        this(result.getResponseCode(), result.getDebugMessage());
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
