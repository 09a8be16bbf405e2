/*
 * Names the report screens that AppUtils.openReport can be asked to open.
 */
package com.obtanor.atworkseries.billing.report;

public enum ReportScreen {
	
	DASHBOARD,
	SALES_BY_MONTH,
	SALES_BY_QTR,
	SALES_BY_YEAR,
	SALES_BY_CUSTOMER,
	SALES_JOURNAL,
	SALES_BY_ITEM,
	CUSTOMER_AGING,
	
}
