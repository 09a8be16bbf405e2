/*
 * Shows a dialog listing customers from the database, filtered by the text in a search field, and
 * reports the tapped customer to a listener supplied by the caller. showPicker stores the picker
 * type, title and listener in fields and shows the dialog. onResume and every edit of the search
 * field run a background query, then swap in a new adapter over the result cursor and release the
 * previous one. The nested adapter shows each row as the customer's display name and groups rows
 * under headers keyed by the name's first character. A tap reads the id and name from the cursor,
 * passes them with the picker type to the listener, and dismisses the dialog.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.FontUtils;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CustomerPickerDialog2 extends BaseFragment implements AdapterView.OnItemClickListener {

    private String title;
    private EditText searchField;
    private StickyListHeadersListView listView;
    private OnCustomerSelectedListener listener;

    /**
     * Passed back unchanged in every callback, so one listener serving several pickers can tell
     * which picker answered.
     */
    public int pickerType;

    /**
     * Values are assigned straight to fields instead of an arguments Bundle; onActivityCreated
     * retains the instance so they survive configuration changes.
     */
    public static void showPicker(androidx.fragment.app.FragmentManager manager, int pickerType, String title, OnCustomerSelectedListener listener) {
        CustomerPickerDialog2 dialog = new CustomerPickerDialog2();
        dialog.pickerType = pickerType;
        dialog.title = title;
        dialog.listener = listener;
        dialog.show(manager, "items_picker");
    }

    /**
     * AsyncTask.execute runs tasks one after another on a shared background thread, so fast typing
     * queues one query per edit and the results of the last edit are applied last.
     */
    protected void loadCustomers() {
        new AsyncTask<Void, Void, Boolean>() {

            private Cursor cursor;

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The text is read when the task runs, not when it was queued, so a queued task
                // sees any later edits.
                String searchTerm = searchField.getText().toString();
                cursor = database.searchCustomers(dataStore, searchTerm, true);
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The old adapter is captured before replacement and cleared only after the new
                // one is installed, so the list never draws from a closed cursor;
                // changeCursor(null) closes the cursor it held.
                StickyListHeadersAdapter oldAdapter = listView.getAdapter();
                CustomerAdapter adapter = new CustomerAdapter(getActivity(), cursor);
                listView.setAdapter(adapter);
                if (oldAdapter instanceof CustomerAdapter) {
                    ((CustomerAdapter) oldAdapter).changeCursor(null);
                }
            }
        }.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and so the title, listener and picker type held in its fields,
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(this.title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_list_picker, null);

        searchField = (EditText) view.findViewById(R.id.search);
        // Each change in the search text triggers a fresh query through loadCustomers.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loadCustomers();
            }
        });

        listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The empty view appears whenever the current cursor has no rows, for example when nothing
        // matches the search text.
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setDrawingListUnderStickyHeader(true);
        // Headers scroll away with their rows instead of staying pinned at the top.
        listView.setAreHeadersSticky(false);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        // For a CursorAdapter, getItem returns the shared cursor already moved to the tapped row.
        Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
        long customerId = AccountingDatabase.getLong(cursor, "_id");
        String firstName = AccountingDatabase.getString(cursor, "en_fname");
        String lastName = AccountingDatabase.getString(cursor, "en_lname");
        // The Customer object serves only to build the display name from the first and last name
        // columns.
        String customerName = new Customer(itemId, firstName, lastName).getName();
        listener.onCustomerSelected(pickerType, customerId, customerName);
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also provides the initial load: on first show the search field is empty, so the query
        // runs with an empty term.
        loadCustomers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the soft keyboard closed when the dialog opens, until the user taps the search
        // field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public interface OnCustomerSelectedListener {

        void onCustomerSelected(int pickerType, long customerId, String customerName);
    }

    /**
     * Reads the same three columns in every method and builds a Customer each time to get the
     * display name.
     */
    public class CustomerAdapter extends androidx.cursoradapter.widget.CursorAdapter implements StickyListHeadersAdapter {

        public CustomerAdapter(Context context, Cursor cursor) {
            // The third argument enables auto-requery, so the adapter re-runs the cursor's query
            // when its content observer reports a change.
            super(context, cursor, true);
        }

        // Customers are grouped by the first character of their display name.
        @Override
        public long getHeaderId(int position) {
            // The header id is the first character of the trimmed name, widened to long: "  bob"
            // becomes "bob" and gives 'b' (98). Blank names and positions past the end of the
            // cursor share id 0. Upper and lower case give different ids.
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                long _id = AccountingDatabase.getLong(cursor, "_id");
                String firstName = AccountingDatabase.getString(cursor, "en_fname");
                String lastName = AccountingDatabase.getString(cursor, "en_lname");
                String headerValue = new Customer(_id, firstName, lastName).getName();
                headerValue = AppUtils.trimOrEmpty(headerValue);
                return AppUtils.isNotBlank(headerValue) ? headerValue.charAt(0) : 0;
            } else {
                return 0;
            }
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Inflates a new header view on every call and does not reuse convertView.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_customers_header, null);
            FontUtils.applyRobotoFont(getActivity(), view);

            TextView text = (TextView) view.findViewById(R.id.text1);

            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                long _id = AccountingDatabase.getLong(cursor, "_id");
                String firstName = AccountingDatabase.getString(cursor, "en_fname");
                String lastName = AccountingDatabase.getString(cursor, "en_lname");
                String headerValue = new Customer(_id, firstName, lastName).getName();
                // Shows the first character of the name as returned, without trimming, or an empty
                // label when the name is empty.
                text.setText(headerValue.length() > 0 ? headerValue.substring(0, 1) : "");
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long _id = AccountingDatabase.getLong(cursor, "_id");
            String firstName = AccountingDatabase.getString(cursor, "en_fname");
            String lastName = AccountingDatabase.getString(cursor, "en_lname");
            Customer customer = new Customer(_id, firstName, lastName);

            TextView text = (TextView) view.findViewById(R.id.text1);
            text.setText(customer.getName());
            // Stores the customer id on the row's text view as its tag.
            text.setTag(_id);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Only inflates the row layout; bindView fills it in, including on recycled views.
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_customers, null);
            return view;
        }
    }
}
