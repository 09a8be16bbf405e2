package com.obtanor.atworkseries.billing2;

/**
 * One purchase of one SKU, over the Play Billing Library's Purchase.
 * getPurchaseState() answers 0 for a completed purchase, 4 for a pending one, 1 otherwise.
 */
public class Purchase {
    private final String sku;
    private final com.android.billingclient.api.Purchase purchase;

    Purchase(String sku, com.android.billingclient.api.Purchase purchase) {
        this.sku = sku;
        this.purchase = purchase;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        switch (purchase.getPurchaseState()) {
            case com.android.billingclient.api.Purchase.PurchaseState.PURCHASED:
                return 0;
            case com.android.billingclient.api.Purchase.PurchaseState.PENDING:
                return 4;
            default:
                return 1;
        }
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getToken() {
        return purchase.getPurchaseToken();
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }
}
