package com.obtanor.atworkseries.data;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

/**
 * Payment state of an invoice from its total and what was paid, compared in the currency's
 * decimals (2 when the currency code is blank or unknown).
 */
public class PaymentStatus {

	public enum Status {
		PENDING_PAYMENT,
		PARTIALLY_PAID,
		FULLY_PAID
	}

	private final String currency;
	private final double total;
	private final double paid;

	public PaymentStatus(String currency, double total, double paid) {
		this.currency = currency;
		this.total = total;
		this.paid = paid;
	}

	public Status resolveStatus(Context context) {
		int decimals = 2;
		try {
			if (currency != null && currency.trim().length() > 0) {
				decimals = Math.max(0, Currency.getInstance(currency.trim()).getDefaultFractionDigits());
			}
		} catch (IllegalArgumentException e) {
			// not an ISO 4217 code: keep 2
		}
		BigDecimal t = new BigDecimal(total).setScale(decimals, RoundingMode.HALF_EVEN);
		BigDecimal p = new BigDecimal(paid).setScale(decimals, RoundingMode.HALF_EVEN);
		if (p.compareTo(t) >= 0) {
			return Status.FULLY_PAID;
		} else if (p.signum() <= 0) {
			return Status.PENDING_PAYMENT;
		}
		return Status.PARTIALLY_PAID;
	}

}
