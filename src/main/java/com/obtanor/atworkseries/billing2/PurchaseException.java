package com.obtanor.atworkseries.billing2;

/**
 * Exception carrying a message about a failed purchase operation.
 */
public class PurchaseException extends Exception {

    public PurchaseException(final String message) {
        super(message);
    }
}
