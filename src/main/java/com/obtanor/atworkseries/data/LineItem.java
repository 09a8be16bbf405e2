package com.obtanor.atworkseries.data;

import java.io.Serializable;

/**
 * The computed amounts of one transaction line (AccountingDatabase.computeLineAmounts), as they
 * are saved into tranline (tl_rate, tl_qty, tl_amount, tl_grossamt, tl_tax1, tl_tax2, tl_disc...).
 */
public class LineItem implements Serializable {

	public double qty;
	/** unit price as entered */
	public double rate;
	/** net amount of the line: after discount, with the taxes unless tax inclusive */
	public double amount;
	/** qty times rate */
	public double grossAmount;
	/** tax-exclusive base: gross, less the taxes when the price is tax inclusive */
	public double subtotal;
	/** discount amount */
	public double discount;
	public double tax1;
	public double tax2;
	/** qty times the list price */
	public double totalAmount;
	public double cost;
	public double tax1Rate;
	public double tax2Rate;
	/** discount as entered: a percent when discountIsPercent, else an amount */
	public double discountRate;
	public int taxType;
	public boolean taxable;
	public boolean taxInclusive;
	public boolean discountIsPercent;
	public boolean discountBeforeTax;
	public boolean lineItemTaxInclusive;

}
