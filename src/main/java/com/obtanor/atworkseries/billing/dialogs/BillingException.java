/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.obtanor.atworkseries.billing.dialogs;

public class BillingException extends Exception {

    public BillingException(String message) {
        super(message);
    }

}
