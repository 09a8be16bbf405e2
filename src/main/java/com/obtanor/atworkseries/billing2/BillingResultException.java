package com.obtanor.atworkseries.billing2;

/**
 * Exception that wraps a BillingResult. If a method needs to throw an "exceptional"
 * error result, it can use this class to wrap the error BillingResult.
 *
 */
public class BillingResultException extends Exception {
    BillingResult result;

    /**
     *
     * @param responseCode The response or result code returned by the service
     * @param message A message about the purchase error
     */
    public BillingResultException(final int responseCode, final String message) {
        this(new BillingResult(responseCode, message));
    }

    /**
     *
     * @param responseCode The response or result code returned by the service
     * @param message A message about the purchase error
     * @param e A throwable exception
     */
    public BillingResultException(final int responseCode, final String message, final Exception e) {
        this(new BillingResult(responseCode, message), e);
    }

    public BillingResultException(final BillingResult result) {
        this(result, null);
    }

    /**
     * @param result The result that indicates the specific error condition
     * @param e A throwable exception
     */
    public BillingResultException(final BillingResult result, final Exception e) {
        super(result.getMessage(), e);
        this.result = result;
    }

    /**
     * Returns the BillingResult object for this exception.
     */
    public BillingResult getResult() {
        return result;
    }
}
