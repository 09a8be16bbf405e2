package com.obtanor.atworkseries.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Balance summary of a customer (and optionally of one project): what was sold, what was paid.
 */
public class AppContext implements Serializable {

	private int decimals;
	private double projectTotal;
	private double projectPaid;
	private double totalSold;
	private double totalPaid;
	private double payAmount;

	public AppContext(int decimals, double projectTotal, double projectPaid, double totalSold, double totalPaid, double payAmount) {
		this.decimals = decimals;
		this.projectTotal = projectTotal;
		this.projectPaid = projectPaid;
		this.totalSold = totalSold;
		this.totalPaid = totalPaid;
		this.payAmount = payAmount;
	}

	/**
	 * Total sold less total paid, rounded to the company's decimals.
	 */
	public double getBalance() {
		return new BigDecimal(totalSold).subtract(new BigDecimal(totalPaid))
				.setScale(decimals, RoundingMode.HALF_EVEN).doubleValue();
	}

	public double getTotalPaid() {
		return totalPaid;
	}

}
