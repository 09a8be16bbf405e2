/*
 * Splits a separated string into a list of FilterTerm values, with a flag that marks the whole
 * expression as negated.
 */
package com.obtanor.atworkseries.billing.report;

import java.util.ArrayList;

public class FilterExpression {
    public boolean negated;
    public ArrayList<FilterTerm> terms = new ArrayList<FilterTerm>();

    public FilterExpression(String expr, String seperator) {
        if (seperator == null) {
            seperator = ",";
        } else {
            // The backslash makes a one-character separator such as "|" match literally in the
            // regex split, so "a|b" gives the terms "a" and "b".
            seperator = "\\" + seperator;
        }

        // String.split drops trailing empty pieces, so "a,b," gives two terms, while an empty expr
        // gives one empty term.
        String[] list = expr.split(seperator);
        String val = null;
        for (int i = 0; i < list.length; i++) {
            val = list[i];
            FilterTerm term = new FilterTerm(val);
            terms.add(term);
        }
    }

    public FilterExpression(String expr, boolean notequals, String seperator) {
        this(expr, seperator);
        this.negated = notequals;
    }

    public ArrayList<FilterTerm> getTerms() {
        return this.terms;
    }

}
