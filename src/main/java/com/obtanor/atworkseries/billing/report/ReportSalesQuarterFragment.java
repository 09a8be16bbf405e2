/*
 * Shows one year's sales in four quarter blocks. loadQuarterTotals queries monthly invoice totals
 * off the main thread for statuses looked up by the codes 10, 9 and 8. showQuarterTotals puts them
 * into a month-to-total map, and QuarterBlocks fills tagged views with three month values, the
 * quarter name and the quarter's sum. year starts as the current year, and setYear changes it and
 * reloads. Tapping a quarter block opens the month report for that quarter and year.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.data.AccountingDatabase;

public class ReportSalesQuarterFragment extends BaseFragment {
    private LinearLayout quartersLayout;
    private int year;
    private View progressView;

    /**
     * Pairs a one-based month number with its total; months with no data carry 0.0.
     */
    public class MonthTotal {
        private int month;
        private Double total;

        public MonthTotal(int month, Double total) {
            this.month = month;
            this.total = total;
        }
    }

    public class QuarterBlocks {

        private String[] monthNames;
        private String[] quarterNames;

        /**
         * Maps a one-based month number, 1 to 12, to that month's total, as keyed by
         * showQuarterTotals.
         */
        private HashMap<Integer, Double> totals;

        public QuarterBlocks(HashMap<Integer, Double> totals) {
            this.quarterNames = new String[] {
                    getString(R.string.title_quarters_first_quarter),
                    getString(R.string.title_quarters_second_quarter),
                    getString(R.string.title_quarters_third_quarter),
                    getString(R.string.title_quarters_fourth_quarter)};


            this.totals = totals;
            // Month names follow the company's locale, and monthName indexes this array from zero.
            this.monthNames = AppUtils.getMonthNames(3, company.getLocale());
        }

        /**
         * Converts a one-based month to its upper-case name, so month 1 reads element 0; values
         * outside 1 to 12 throw ArrayIndexOutOfBoundsException.
         */
        private String monthName(int month) {
            // 1=january, 2=february ...
            // 12 = december
            return monthNames[month - 1].toUpperCase();
        }

        /**
         * Returns the three months starting at firstMonth with their totals, using 0.0 where the
         * map has no entry; firstMonth 4 gives months 4, 5 and 6.
         */
        private ArrayList<MonthTotal> monthsOfQuarter(int firstMonth) {
            ArrayList<MonthTotal> result = new ArrayList<MonthTotal>();
            int qtr_starting_month = firstMonth;
            Double monthTotal = 0.0;

            for (int m = qtr_starting_month; m <= (qtr_starting_month + 2); m++) {
                monthTotal = totals.get(m);
                if (monthTotal == null) {
                    monthTotal = 0.0;
                }
                result.add(new MonthTotal(m, monthTotal));
            }

            return result;
        }

        /**
         * Maps a one-based month to its quarter label; any month outside 1 to 12 leaves the empty
         * string.
         */
        private String quarterName(int month) {
            // 1=january, 2=february ...
            // 12 = december.
            String result = "";
            switch (month) {
                case 1:
                case 2:
                case 3:
                    result = quarterNames[0];
                    break;

                case 4:
                case 5:
                case 6:
                    result = quarterNames[1];
                    break;

                case 7:
                case 8:
                case 9:
                    result = quarterNames[2];
                    break;

                case 10:
                case 11:
                case 12:
                    result = quarterNames[3];
                    break;
            }

            return result;
        }

        /**
         * Four quarters, matching the indexes 0 to 3 that getItem handles.
         */
        public int getCount() {
            return 4;
        }

        /**
         * Indexes 0 to 3 map to first months 1, 4, 7 and 10; any other index returns an empty
         * list.
         */
        public Object getItem(int i) {
            ArrayList<MonthTotal> result = new ArrayList<MonthTotal>();

            if (i == 0) {
                result = monthsOfQuarter(1);
            }
            if (i == 1) {
                result = monthsOfQuarter(4);
            }
            if (i == 2) {
                result = monthsOfQuarter(7);
            }
            if (i == 3) {
                result = monthsOfQuarter(10);
            }

            return result;
        }

        public void bindQuarter(final int quarter) {

            // Blocks are found by the tags "quarter_1" to "quarter_4", so quarter index 0 looks up
            // "quarter_1"; the fragment's view must exist at this point.
            View container = getView().findViewWithTag("quarter_" + (quarter + 1));

            container.setClickable(true);
            container.setBackgroundResource(R.drawable.state_color_lightgray);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // openMonthReport takes a one-based quarter, hence the plus one.
                    openMonthReport(quarter + 1);
                }
            });

            // Month listing
            ArrayList<MonthTotal> months = (ArrayList<MonthTotal>) getItem(quarter);
            TextView title, value, qtritem;
            MonthTotal monthItem;
            int qtr_item = 0;
            int lastMonth = 0;
            Double total = 0.0;
            for (int i = 0; i < months.size(); i++) {
                monthItem = months.get(i);
                qtr_item++;
                // qtr_item runs from 1 to 3, so each block needs views tagged "month_title_1" to
                // "month_title_3" and the matching "month_value_" tags.
                title = (TextView) container.findViewWithTag("month_title_" + qtr_item);
                value = (TextView) container.findViewWithTag("month_value_" + qtr_item);
                title.setText(monthName(monthItem.month));
                value.setText(plainFormat.format(monthItem.total));
                // After the loop, lastMonth is the quarter's third month, which quarterName turns
                // into the quarter label.
                lastMonth = monthItem.month;
                // Sums the three month totals, so months with no data add zero.
                total += monthItem.total;
            }

            // Quarter name
            qtritem = (TextView) container.findViewWithTag("quarter_title");
            title = qtritem;
            title.setText(this.quarterName(lastMonth));

            // Quarterly total listing
            qtritem = (TextView) container.findViewWithTag("quarter_total");
            value = qtritem;
            value.setText(plainFormat.format(total));
        }
    }

    public ReportSalesQuarterFragment() {
    }

    private void loadQuarterTotals() {

        // The query runs on a background thread, and onPostExecute draws the result on the main
        // thread.
        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                Cursor result = null;
                String qtr = null;

                ArrayList<Long> targets = dataStore.getStatusIds(company.getId(), new int[]{10, 9, 8});
                String statusFilter = AppUtils.joinList(targets, ",");

                // The quarter argument is null here; the year goes as a string, and the status ids
                // as a comma-joined list.
                result = dataStore.queryInvoiceTotals(qtr, "" + year, company.getId(), statusFilter);
                return result;
            }

            @Override
            protected void onPostExecute(Cursor result) {
                showQuarterTotals(result);
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to the current calendar year until setYear changes it.
        year = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rpt_dashboard_quarter_totals, null);
        progressView = inflater.inflate(R.layout.fragment_progressbar, null);
        quartersLayout = (LinearLayout) view.findViewById(R.id.block_quarters);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh background load.
        loadQuarterTotals();
    }

    public void setYear(int year) {
        this.year = year;
        // Changing the year starts a new load, and the blocks are bound again when it returns.
        loadQuarterTotals();
    }

    protected void openMonthReport(int quarter) {
        Bundle params = new Bundle();
        params.putString("quarter", "" + quarter);
        params.putString("year", "" + year);
        // Passes quarter and year as strings under the same keys ReportRouterActivity uses for
        // "sales_by_month".
        AppUtils.openReport(getActivity(), ReportScreen.SALES_BY_MONTH, params);
    }

    protected void showQuarterTotals(Cursor cursor) {
        Double total;
        int monthNum;
        QuarterBlocks cards;

        try {
            HashMap<Integer, Double> totals = new HashMap<Integer, Double>();
            Cursor c = cursor;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                total = (Double) AccountingDatabase.getDouble(c, "totalamt");
                // The "month" column is read as a string and parsed, so it must hold a number from
                // 1 to 12 to reach a quarter; if a month appears twice, the last row's total wins.
                monthNum = Integer.valueOf(AccountingDatabase.getString(c, "month")).intValue();
                totals.put(monthNum, total);
            }

            cards = new QuarterBlocks(totals);
            for (int i = 0; i < cards.getCount(); i++) {
                cards.bindQuarter(i);
            }
        } finally {
            // The cursor is closed in finally even if binding throws.
            cursor.close();
        }

    }


}
