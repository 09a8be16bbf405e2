/*
 * Lists the items sold in a period, ranked by profit. loadItems builds a ReportFilter from period,
 * sorted by sold profit descending and limited to invoices, runs querySoldItems in the background,
 * and draws up to topCount rows of item name and profit. applyFilter changes period and count and
 * reloads. Tapping the list opens the sales-by-item report for the year in which the period
 * starts.
 */
package com.obtanor.atworkseries.billing.report;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.DateRange;

import java.util.Calendar;
import java.util.Date;

import app.data.AccountingDatabase;

public class ReportTopItemsFragment extends BaseFragment {
    private LinearLayout contentLayout;
    /**
     * The most rows to show, 10 by default; rows beyond it are skipped while drawing.
     */
    int topCount;
    String period;

    public ReportTopItemsFragment() {
        topCount = 10;
        period = "y+0";
    }

    private void loadItems() {

        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... arg0) {
                Cursor result = null;

                ReportFilter reportFilter = ReportFilter.createUnpaidInvoiceFilter(company.getId());
                reportFilter.setDateFilterText(period);
                reportFilter.setSortOrders("soldprofit desc");
                reportFilter.setTypeSelected("invoice", true);
                result = dataStore.querySoldItems(company.getId(), reportFilter);

                return result;
            }

            @Override
            protected void onPostExecute(Cursor result) {
                try {
                    // Rows are drawn only while the fragment is attached, since showItems inflates
                    // from getActivity; the cursor is closed either way.
                    if (getActivity() != null) {
                        showItems(result);
                    }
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
        // number must parse as an int, or Integer.valueOf throws NumberFormatException.
        this.topCount = Integer.valueOf(number).intValue();
        loadItems();
    }

    protected void showItems(Cursor cursor) {
        View itemView;
        String itemName;
        double soldamt, soldprofit;

        // Clearing first makes each load replace the list instead of adding to it.
        contentLayout.removeAllViews();

        for (int row = 0; row < cursor.getCount(); row++) {
            // Because the query is sorted by profit descending, the rows kept here are the most
            // profitable items.
            if (row >= topCount) break;

            cursor.moveToPosition(row);
            itemName = AccountingDatabase.getString(cursor, "solditem");
            soldamt = AccountingDatabase.getDouble(cursor, "soldamt");
            soldprofit = AccountingDatabase.getDouble(cursor, "soldprofit");
            itemView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_rpt_top_records_detail, null);

            TextView name = (TextView) itemView.findViewById(R.id.name);
            TextView totalAmount = (TextView) itemView.findViewById(R.id.value);
            name.setText(itemName);
            // The value column shows profit, the same field the query is sorted on.
            totalAmount.setText(plainFormat.format(soldprofit));
            contentLayout.addView(itemView);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rpt_top_items, null);
        contentLayout = (LinearLayout) view.findViewById(R.id.content_block);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentLayout.setClickable(true);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DateRange drange = new DateRange(period);
                // Only the start date's calendar year goes into the bundle, so a period spanning
                // two years opens the earlier one.
                Date[] range = drange.resolve();
                Calendar cal = Calendar.getInstance();
                cal.setTime(range[0]);
                int year = cal.get(Calendar.YEAR);
                Bundle bundle = new Bundle();
                bundle.putString("year", "" + year);
                AppUtils.openReport(getActivity(), ReportScreen.SALES_BY_ITEM, bundle);
            }
        });
    }

}
