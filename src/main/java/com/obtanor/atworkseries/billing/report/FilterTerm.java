/*
 * Holds the text of one piece of a split filter expression.
 */
package com.obtanor.atworkseries.billing.report;

public class FilterTerm {
    public String text;

    public FilterTerm(String text) {
        this.text = text;
    }

}
