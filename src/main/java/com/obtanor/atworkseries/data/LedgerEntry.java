/*
 * Mutable, Serializable record of one ledger line: invoice id, customer name, memo, description,
 * reference, date and a whole-number amount, set through setters and printed by reflection.
 */
package com.obtanor.atworkseries.data;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class LedgerEntry extends BaseModel implements Serializable {

	private long invoiceId;
	private String customerName;
	private String memo;
	private String description;
	private String reference;
	/**
	 * Stored as the caller's own Calendar instance, so later changes the caller makes to that
	 * object show up here.
	 */
	private Calendar date;
	private long amount;
	
	public String getDescription() {
		return description;
	}
	
	public String getMemo() {
		return memo;
	}
	
	public long getInvoiceId() {
		return invoiceId;
	}
	
	public String getCustomerName() {
		return customerName;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setMemo(String memo) {
		this.memo = memo;
	}
	
	public void setInvoiceId(long invoiceId) {
		this.invoiceId = invoiceId;
	}
	
	
	public void setDate(Calendar date) {
		this.date = date;
	}
	
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	

	public void setAmount(long amount) {
		this.amount = amount;
	}
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	@Override
	public String toString() {
		// ReflectionToStringBuilder also walks fields inherited from BaseModel, so new fields
		// appear in the output without changes here.
		return ToStringBuilder.reflectionToString(this);
	}
	
}
