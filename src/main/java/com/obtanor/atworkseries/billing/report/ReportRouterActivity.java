/*
 * Turns a report URI into a report screen. onCreate reads the "type" query parameter. The monthly
 * and quarterly types open a report screen with year and quarter bundle arguments. The sales
 * journal type builds a ReportFilter with a resolved period and opens the sales register.
 * periodFilter turns year, quarter and month parameters into a period code measured from today.
 * The activity finishes right after dispatch, so it never shows content of its own.
 */
package com.obtanor.atworkseries.billing.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

import java.util.Calendar;
import java.util.ArrayList;

public class ReportRouterActivity extends BaseActivity {

    /**
     * Builds a period code relative to the current date. The base is "y" plus a year offset; a
     * quarter replaces it with a "q" offset and a month with an "m" offset. A from and to pair
     * gives "custom_from_to". With ytd true, a quarter or month returns "qtd" or "mtd" at once.
     */
    private String periodFilter(Uri data, boolean ytd) {
        String yr = null, qtr = null, month = null, period = "y";
        String date1 = null, date2 = null;
        int currentyr = Calendar.getInstance().get(Calendar.YEAR);

        yr = data.getQueryParameter("year");
        qtr = data.getQueryParameter("quarter");
        month = data.getQueryParameter("month");
        date1 = data.getQueryParameter("from");
        date2 = data.getQueryParameter("to");

        int reportyr = 0;
        if (yr != null) {
            reportyr = Integer.valueOf(yr);
            reportyr -= currentyr;
            // The year one before the current gives "y-1", and the current year gives "y+0".
            period = "y" + ((reportyr >= 0) ? "+" : "") + reportyr;
        }

        if (qtr != null) {
            if (ytd) {
                return "qtd";
            } else {
                // Calendar.MONTH is zero-based, so month indexes 0 to 2 give quarter 1 and 9 to 11
                // give quarter 4.
                int currentqtr = (Calendar.getInstance().get(Calendar.MONTH) / 3) + 1;
                int reportqtr = Integer.valueOf(qtr) - currentqtr;
                if (reportyr != 0) {
                    // Each year of offset is four quarters: asking for quarter 2 of the previous
                    // year while in quarter 3 gives (2-3) + (-12/3) = -5, so "q-5".
                    reportqtr += (reportyr * 12) / 3;
                }
                period = "q" + ((reportqtr >= 0) ? "+" : "") + reportqtr;
            }
        }

        if (month != null) {
            if (ytd) {
                return "mtd";
            } else {
                int currentmonth = Calendar.getInstance().get(Calendar.MONTH);
                int reportmonth = Integer.valueOf(month) - currentmonth;
                if (reportyr != 0) {
                    // Each year of offset shifts the month count by twelve.
                    reportmonth += (reportyr * 12);
                }
                // Subtracting one aligns the one-based month parameter with the zero-based
                // Calendar month: in May (index 4), month 5 gives 5-4-1 = 0, so "m+0".
                period = "m" + ((reportmonth - 1 >= 0) ? "+" : "") + (reportmonth - 1);
            }
        }

        // from and to are checked after year, quarter and month, so a custom range overrides those
        // codes, though not an earlier "qtd" or "mtd" return.
        if (date1 != null && date2 != null) {
            return "custom" + "_" + date1 + "_" + date2;
        }


        if (period == null) {
            if (ytd) {
                period = "ytd";
            } else {
                period = "y+0";
            }
        }
        return period;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReportScreen report = null;
        String period = null;

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();
        // The URI must carry a "type" parameter; without one, type is null and the equals calls
        // below throw NullPointerException.
        String type = data.getQueryParameter("type");

        Bundle bundle = new Bundle();
        ArrayList<Long> targets = database.getStatusIds(store.getId(), new int[]{10, 9, 8});
        AppUtils.joinList(targets, ",");

        String title;

        if (type.equals("sales_by_month")) {
            report = ReportScreen.SALES_BY_MONTH;
            // Year and quarter are passed on as strings and may be null when absent.
            String yr = data.getQueryParameter("year");
            String qtr = data.getQueryParameter("quarter");
            bundle.putString("year", yr);
            bundle.putString("quarter", qtr);
            AppUtils.openReport(this, report, bundle);
        }
        if (type.equals("sales_by_quarter")) {
            report = ReportScreen.SALES_BY_QTR;
            String yr = data.getQueryParameter("year");
            bundle.putString("year", yr);
            AppUtils.openReport(this, report, bundle);
        }

        if (type.equals("sales_journal")) {
            // The first pass uses the to-date form, so a quarter gives "qtd" and a month gives
            // "mtd".
            period = periodFilter(data, true);

            String customerId = data.getQueryParameter("customer");
            String refType = data.getQueryParameter("referrer");

            // This test is true when month is absent or non-empty, because "".equals(null) is
            // false, so only an explicitly empty month keeps the to-date period.
            if (!"".equals(data.getQueryParameter("month"))) {
                period = periodFilter(data, false);
            }

            ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(store.getId());
            reportFilter.setDateFilterText(period);

            if (AppUtils.isNotBlank(customerId)) {
                reportFilter.setCustomerSelected(Long.valueOf(customerId), true);
                reportFilter.setDateFilterText(period);
            }

            // The period code is resolved to start and end milliseconds and re-encoded as an
            // explicit range, which replaces the relative code set above.
            long[] millis = new DateRange(period).toMillis();
            period = DateRange.encodeRange(millis[0], millis[1]);
            reportFilter.setDateFilterText(period);

            title = getString(R.string.report_title_sales_by_month);

            if ("by_customer".equals(refType)) {
                title = getString(R.string.report_title_sales_by_customer);
            }

            // For the aging referrer, statuses 9 and 8 are also selected, and the date filter
            // becomes DateRange.all, discarding the range resolved above.
            if ("customer_aging".equals(refType)) {
                reportFilter.setStatusSelected(9, true);
                reportFilter.setStatusSelected(8, true);
                period = periodFilter(data, true);
                reportFilter.setDateFilterText(DateRange.all);
            }
            BillingNavigator.openSalesRegister(this, reportFilter.toJson(), title);
        }

        if (type.equals("items_sold")) {
        }

        // finish runs for every type, including types that match no branch.
        finish();

    }

}
