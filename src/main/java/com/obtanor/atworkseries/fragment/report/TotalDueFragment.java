/*
 * Shows customers with outstanding balances in a list under a header row, with a total passed on
 * to the inherited updateTotal. Each time the fragment resumes or the inherited filter changes,
 * loadData sets the action-bar title and runs the balance and totals queries on a background
 * thread. It then swaps in a new TotalDueAdapter and hands the total on. Tapping a customer row
 * opens a popup to view the customer or record a payment, and closing the payment dialog reloads
 * the data. The due_filter argument picks between balance-due and all-uncollected modes.
 */
package com.obtanor.atworkseries.fragment.report;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import app.data.AccountingDatabase;

import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.fragment.PaymentDialogFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

public class TotalDueFragment extends AbstractReportFragment {
    /**
     * The two modes differ here only in the title text and, for ALL_UNCOLLECTED, in hiding the
     * filter block; both run the same queries with the inherited filter.
     */
    public enum DueFilter {
        BALANCE_DUE, ALL_UNCOLLECTED
    }
    private ListView listView;
    private boolean showTitle;
    /**
     * Null when the fragment was created without a due_filter argument, in which case neither
     * title branch sets any text.
     */
    private DueFilter dueFilter;
    /**
     * Replaced on every load; the row click listener reads from whichever adapter is current at
     * tap time.
     */
    private TotalDueAdapter adapter;

    /**
     * With showTitle set, the title comes from the title argument, or the payments-due string when
     * that is blank or absent. Otherwise it follows dueFilter, and setTitle is skipped while the
     * title stays blank. For example, a null dueFilter leaves the action bar's existing title in
     * place.
     */
    private void updateReportTitle() {
        if (showTitle) {
            String titleBundle = getArguments().getString("title");
            String title = AppUtils.isNotBlank(titleBundle) ? titleBundle : getString(R.string.invoice_edit_title_payments_due);
            getActivity().getActionBar().setTitle(title);
        } else {
            String title = "";
            if (dueFilter == DueFilter.BALANCE_DUE) {
                title +=  getString(R.string.invoice_edit_title_payments_due);
            }
            if (dueFilter == DueFilter.ALL_UNCOLLECTED) {
                title =  getString(R.string.invoice_edit_title_all_uncollected);
            }

            String subtitle = "";
            ActionBar actionBar = getActivity().getActionBar();
            if (AppUtils.isNotBlank(title)) {
                actionBar.setTitle(title);
            }
            if (AppUtils.isNotBlank(subtitle)) {
                actionBar.setSubtitle(subtitle);
            }
        }
    }

    @Override
    protected Fragment getDialogTarget() {
        return this;
    }

    @Override
    protected void onFilterChanged() {
        loadData();
    }

    @Override
    protected int getTotalColor() {
        return getResources().getColor(R.color.android_red);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        showTitle = getArguments().getBoolean("show_title", true);
        dueFilter = (DueFilter) getArguments().getSerializable("due_filter");
    }

    /**
     * Stores only due_filter; show_title is left absent, so onCreate falls back to true.
     */
    public static Fragment newInstance(DueFilter filter) {
        TotalDueFragment fragment = new TotalDueFragment();
        Bundle args = new Bundle();
        args.putSerializable("due_filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.billing_fragment_report_totaldue, null);
        listView = (ListView) v.findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The list has one header view at position 0, so adapter row n sits at list
                // position n + 1; tapping list position 3 reads cursor row 2.
                final Cursor cursor = (Cursor) adapter.getItem(position - 1);
                String fName = AccountingDatabase.getString(cursor, "en_fname");
                String lName = AccountingDatabase.getString(cursor, "en_lname");
                AccountingDatabase.getString(cursor, "en_email");
                String phone1 = AccountingDatabase.getString(cursor, "en_phone1");
                String phone2 = AccountingDatabase.getString(cursor, "en_phone2");
                // Captured by the popup listeners below, so both actions apply to the row that was
                // tapped.
                final Long customerId = AccountingDatabase.getLong(cursor, "_id");
                Customer customer = new Customer(customerId, fName, lName);
                customer.setPhone1(phone1);
                customer.setPhone2(phone2);

                customer.getName();
                customer.getName();

                // The popup is anchored on the tapped row's name view.
                View viewName = view.findViewById(R.id.customer_name);
                PopupMenu popup = new PopupMenu(getActivity(), viewName);
                popup.inflate(R.menu.billing_menu_report_payment_item);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_goto_customer:
                                BillingNavigator.openCustomerView(getActivity(), customerId);
                                break;
                            case R.id.menu_accept_payment:
                                PaymentDialogFragment.newInstance(getFragmentManager(), customerId, null, new PaymentDialogFragment.PaymentCallback() {
                                    @Override
                                    public void onPaymentDismissed() {
                                        // Reloads after the dialog closes so the list and total
                                        // reflect any payment just entered.
                                        loadData();
                                    }
                                });
                                break;
                        }
                        return false;
                    }
                });

                // Rows whose _id is zero or negative offer neither action; an _id of 0 shows a
                // popup with both items hidden.
                popup.getMenu().findItem(R.id.menu_accept_payment).setVisible(customerId > 0);
                popup.getMenu().findItem(R.id.menu_goto_customer).setVisible(customerId > 0);
                popup.show();

            }

        });
        // Not selectable: a tap on the header would read the cursor at position -1.
        listView.addHeaderView(createHeaderView(inflater), null, false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the balances after returning from the customer
        // screen.
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only all-uncollected mode hides the filter block; balance-due mode keeps it.
        if (dueFilter == DueFilter.ALL_UNCOLLECTED) {
            hideFilterBlock();
        }
    }

    private void loadData() {
        // The title is set on the main thread before the background queries start.
        updateReportTitle();

        new AsyncTask<Void, Void, Void>() {
            // Both cursors are opened in the background and belong to onPostExecute, which must
            // either hand them on or close them.
            private Cursor balanceCursor;
            private Cursor totalsCursor;

            @Override
            protected Void doInBackground(Void... params) {
                // Both queries use the same company id and filter, so the rows and the total
                // describe the same set of records.
                balanceCursor = dataStore.queryBalances(company.getId(), filter);
                totalsCursor = dataStore.getTotals(company.getId(), filter);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The activity can go away while the queries run; closing both cursors here keeps
                // them from staying open when there is no view to fill.
                if (getActivity() == null) {
                    balanceCursor.close();
                    totalsCursor.close();
                    return;
                }
                if (adapter != null) {
                    // changeCursor closes the old adapter's cursor, so each reload releases the
                    // previous balance cursor.
                    adapter.changeCursor(null);
                }
                // From here balanceCursor belongs to the adapter and stays open while the list
                // shows it.
                adapter = new TotalDueAdapter(getActivity(), balanceCursor, true);
                listView.setAdapter(adapter);
                double balance = 0;
                // An empty totals result leaves balance at 0; only the first row is read, and the
                // cursor is closed right after.
                if (totalsCursor.moveToFirst()) {
                    balance = AccountingDatabase.getDouble(totalsCursor, "TOTAL_BALANCE");
                }
                totalsCursor.close();
                // The second argument is false when the balance query returned no rows.
                updateTotal(balance, balanceCursor.getCount() > 0);
                updateSubtitle();
            }

        }.execute();

    }

    /**
     * Binds each balance row to a list item showing a customer name and that customer's balance.
     */
    public class TotalDueAdapter extends CursorAdapter {
        public TotalDueAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with a null parent, so the item root's layout params are not resolved
            // against the list.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.billing_list_item_rpt_totaldue, null);
            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            AccountingDatabase.getLong(cursor, "_id");
            AccountingDatabase.getString(cursor, "en_fname");
            AccountingDatabase.getString(cursor, "en_lname");
            AccountingDatabase.getString(cursor, "en_phone1");
            AccountingDatabase.getString(cursor, "en_phone2");
            AccountingDatabase.getString(cursor, "en_email");
            // The displayed name comes from tran_en_name, not from the first and last name columns
            // read above.
            String customerName = AccountingDatabase.getString(cursor, "tran_en_name");
            double balance = AccountingDatabase.getDouble(cursor, "BALANCE");

            TextView tvCustomerName = (TextView) v.findViewById(R.id.customer_name);
            tvCustomerName.setText(customerName);

            TextView tvTotalDue = (TextView) v.findViewById(R.id.total_due);
            // Formatted with the inherited plainFormat.
            tvTotalDue.setText(plainFormat.format(balance));
        }

    }
}
