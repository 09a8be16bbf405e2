package com.obtanor.atworkseries.billing2;

/**
 * Store listing of one product (SKU), over the Play Billing Library's SkuDetails.
 */
public class SkuDetails {
    private final com.android.billingclient.api.SkuDetails details;

    SkuDetails(com.android.billingclient.api.SkuDetails details) {
        this.details = details;
    }

    String getSku() {
        return details.getSku();
    }

    public String getPrice() {
        return details.getPrice();
    }
}
