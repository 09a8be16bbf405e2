/*
 * Lists the customers with the highest invoice sales for a period. loadCustomers builds a
 * ReportFilter from period, sorted by total descending and limited to invoices, runs the query in
 * the background, and fills contentLayout with at most topCount rows. A filter button opens
 * TopCustomersFilterDialog, whose callback sets period and count and reloads. Tapping the list
 * opens the sales-by-customer report for the year in which the period starts.
 */
package com.obtanor.atworkseries.billing.report;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

import java.util.Calendar;
import java.util.Date;

import app.data.AccountingDatabase;

public class ReportTopCustomersFragment extends BaseFragment implements TopCustomersFilterDialog.FilterListener {
    private LinearLayout contentLayout;
    /**
     * The most rows to show, 10 by default; extra rows from the query are skipped while drawing.
     */
    int topCount;
    /**
     * A period code in the form periodFilter builds; "y+0" is the current year.
     */
    String period;
    /**
     * Saved in onCreateView and reused by showCustomers, so rows can only be drawn once the view
     * has been created.
     */
    private LayoutInflater inflater;

    public ReportTopCustomersFragment() {
        topCount = 10;
        period = "y+0";
    }

    private void loadCustomers() {

        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... arg0) {
                Cursor result = null;

                ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(company.getId());
                reportFilter.setDateFilterText(period);
                // Sorting by total descending makes the first topCount rows the largest customers.
                reportFilter.setSortOrders("totalamt desc");
                reportFilter.setTypeSelected("invoice", true);
                result = dataStore.queryCustomerSalesReport(company.getId(), reportFilter);

                return result;
            }

            @Override
            protected void onPostExecute(Cursor result) {
                try {
                    showCustomers(result);
                } finally {
                    if (result != null) {
                        result.close();
                    }
                }

            }
        }.execute();
    }

    public void applyFilter(String filter, String number) {
        this.period = filter;
        // number must parse as an int; otherwise Integer.valueOf throws NumberFormatException
        // before any reload.
        this.topCount = Integer.valueOf(number).intValue();
        loadCustomers();
    }

    protected void showFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removing any dialog already tagged "dialog_options" in the same transaction keeps only
        // one filter dialog on screen.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog_options");
        if (prev != null) {
            ft.remove(prev);
        }

        // With the transaction on the back stack, Back dismisses the dialog.
        ft.addToBackStack(null);

        DialogFragment newFragment = TopCustomersFilterDialog.newInstance(topCount, period);
        // Setting this fragment as the target gives the dialog a way to reach it; onFilterSelected
        // is the FilterListener entry point.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "dialog_options");

    }

    @Override
    public void onFilterSelected(String dateFilter, String maxNumber) {
        applyFilter(dateFilter, maxNumber);
    }

    protected void showCustomers(Cursor cursor) {
        View itemView;
        String customer;
        double amt;

        // Old rows are cleared first, so each reload replaces the list instead of adding to it.
        contentLayout.removeAllViews();

        for (int row = 0; row < cursor.getCount(); row++) {
            // Stops at topCount even when the cursor holds more rows; a count of zero shows none.
            if (row >= topCount) break;

            cursor.moveToPosition(row);
            customer = AccountingDatabase.getString(cursor, "customer");
            amt = AccountingDatabase.getDouble(cursor, "totalamt");
            itemView = inflater.inflate(R.layout.fragment_rpt_top_records_detail, null);

            TextView customerName = (TextView) itemView.findViewById(R.id.name);
            TextView totalAmount = (TextView) itemView.findViewById(R.id.value);
            customerName.setText(customer);
            totalAmount.setText(plainFormat.format(amt));
            contentLayout.addView(itemView);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_rpt_top_customers, null);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_block);
        Button filterBtn = (Button) view.findViewById(R.id.filter_btn);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCustomers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentLayout.setClickable(true);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DateRange drange = new DateRange(period);
                // Only the start of the resolved range is used: its calendar year is sent as
                // "year", so a period spanning two years opens the earlier one.
                Date[] range = drange.resolve();
                Calendar cal = Calendar.getInstance();
                cal.setTime(range[0]);
                int year = cal.get(Calendar.YEAR);
                Bundle bundle = new Bundle();
                bundle.putString("year", "" + year);
                AppUtils.openReport(getActivity(), ReportScreen.SALES_BY_CUSTOMER, bundle);
            }
        });
    }


}
