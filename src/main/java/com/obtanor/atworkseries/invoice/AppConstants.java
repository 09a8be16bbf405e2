/*
 * Holds five preference key names and a default selection index of 2.
 */
package com.obtanor.atworkseries.invoice;

public class AppConstants {

	public final static String[] preferenceKeys = { "PR_T1", 
														"PR_T2",
														"PR_T3",
														"PR_SN",
														"EN_N" };
	
	public static int defaultSelection = 2;
	
}
