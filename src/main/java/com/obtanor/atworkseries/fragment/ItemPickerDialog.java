/*
 * Shows the company's item list in a dialog so the caller can choose one item for a given target,
 * with a search box, an add button and long-press editing. showPicker stores a targetId, a title
 * and a listener. A tap reads the row's id, title, description, price and tax rate, passes them
 * with the targetId to the listener, and closes the dialog. Rows come from queryItemList through
 * an ItemListAdapter whose headers group by the first letter of the title. Each reload swaps in a
 * new adapter and closes the old cursor, and saves or deletes made in ItemEditDialog trigger
 * another reload through the change callbacks.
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

import androidx.fragment.app.FragmentManager;

import androidx.cursoradapter.widget.CursorAdapter;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.FontUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ItemPickerDialog extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ItemEditDialog.ItemChangeListener
{
    public interface ItemSelectListener {
        /**
         * targetId comes back exactly as it was passed to showPicker; the other values are the
         * selected row's column strings.
         */
        void onItemSelected(int targetId, long itemId, String name, String description, String price, String taxRate);
    }
    /**
     * onItemClick calls this without a null check, so showPicker must be given a listener.
     */
    ItemSelectListener listener;

    private StickyListHeadersListView listView;

    private EditText searchField;
    /**
     * Never interpreted here; it is only echoed back to the listener.
     */
    public int targetId;

    private String title;

    private ItemListAdapter adapter;


    /**
     * The fields are set before show, so onCreateDialog can read the title.
     */
    public static void showPicker(FragmentManager fragmentManager, int targetId, String title, ItemSelectListener listener) {
        ItemPickerDialog dialog = new ItemPickerDialog();
        dialog.targetId = targetId;
        dialog.title = title;
        dialog.listener = listener;
        dialog.show(fragmentManager, "items_picker");
    }

    public class ItemListAdapter extends CursorAdapter implements StickyListHeadersAdapter
    {
        public ItemListAdapter(Context context, Cursor cursor) {
            // The third argument turns on autoRequery.
            super(context, cursor, true);
        }

        // items are grouped by the first letter of their title
        @Override
        public long getHeaderId(int position)
        {
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                String title = AccountingDatabase.getString(cursor, "title");
                String key = AppUtils.trimOrEmpty(title);
                // The header id is the char code of the first character. For example, "apple"
                // gives 97, so "apple" and "avocado" share a header while "Apple" (65) does not; a
                // title that trims to nothing gets 0.
                return AppUtils.isNotBlank(key) ? (long) key.charAt(0) : 0;
            }
            return 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent)
        {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.billing_list_item_items_header, null);
            // Applies the Roboto font to the newly inflated header.
            FontUtils.applyRobotoFont(getActivity(), view);

            TextView textView = (TextView) view.findViewById(R.id.text1);

            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                String key = AppUtils.trimOrEmpty(AccountingDatabase.getString(cursor, "title"));
                // Shows the first character of the trimmed title. An empty title
                // gives an empty header.
                textView.setText(key.length()>0 ? key.substring(0,1) : "");
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            AccountingDatabase.getString(cursor, "_id");
            String title = AccountingDatabase.getString(cursor, "title");
            // This list's query names its columns title, price and description, rather than the i_
            // column names that ItemEditDialog reads.
            String retailPrice = AccountingDatabase.getString(cursor, "price");
            String description = AccountingDatabase.getString(cursor, "description");

            TextView titleText = (TextView) view.findViewById(R.id.text1);
            TextView descriptionText = (TextView) view.findViewById(R.id.text2);
            TextView priceText = (TextView) view.findViewById(R.id.text3);

            String priceDisplay = "";
            if (AppUtils.isNotBlank(retailPrice)) {
                // Stored prices must parse as doubles, because Double.valueOf throws on any other
                // text.
                priceDisplay = priceFormat.format(Double.valueOf(retailPrice));
            }

            titleText.setText(title);
            descriptionText.setText(description);
            priceText.setText(priceDisplay);

            descriptionText.setVisibility(AppUtils.isNotBlank(description) ? View.VISIBLE : View.GONE);
            // An empty description collapses its view, while an empty price keeps its space as
            // INVISIBLE.
            priceText.setVisibility(AppUtils.isNotBlank(priceDisplay) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return LayoutInflater.from(context).inflate(R.layout.billing_list_item_items, null);
        }
    }

    /**
     * Starts a new query for the current search text and replaces the list when the query
     * finishes.
     */
    protected void reloadItems() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void,Void,Boolean>()
        {
            private Cursor cursor;

            @Override
            protected Boolean doInBackground(Void... params) {
                String queryPattern = searchField.getText().toString();
                cursor = database.queryItemList(dataStore.getId(), queryPattern, true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The old cursor is captured before the adapter is replaced, and it is closed only
                // after the list holds the new adapter.
                Cursor oldCursor = adapter != null ? adapter.getCursor() : null;
                adapter = new ItemListAdapter(getActivity(), cursor);
                listView.setAdapter(adapter);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
        };
        task.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps targetId, title and listener across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Uses the title passed to showPicker.
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.billing_fragment_picker_item, null);
        searchField = (EditText) view.findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit to the search text starts a reload.
                reloadItems();
            }
        });
        listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        listView.setDrawingListUnderStickyHeader(true);
        // Headers scroll away with the list instead of staying pinned.
        listView.setAreHeadersSticky(false);

        listView.setOnItemLongClickListener(this);

        View addButton = view.findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With id 0 and no name, the editor opens a blank new item, and saving it reloads
                // this list through onItemSaved.
                ItemEditDialog.showEditor(getFragmentManager(), 0, null, ItemPickerDialog.this);
            }
        });
        View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter's item is the cursor moved to the tapped row, so the reads below see that
        // row.
        Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
        
        // The _id is read as a string and converted by parseLongSafe.
        long itemId = AppUtils.parseLongSafe(AccountingDatabase.getString(cursor, "_id"));
        String title = AccountingDatabase.getString(cursor, "title");
        String description = AccountingDatabase.getString(cursor, "description");
        String price = AccountingDatabase.getString(cursor, "price");
        String taxRate = AccountingDatabase.getString(cursor, "taxrate");

        listener.onItemSelected(targetId, itemId, title, description, price, taxRate);
        dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        Cursor cursor = (Cursor) adapter.getItem(position);

        long itemId = 0;
        String itemIdDisplay = AccountingDatabase.getString(cursor, "_id");
        String title = AccountingDatabase.getString(cursor, "title");

        // itemId stays 0 when _id is blank or fails to parse as a long; the parse exception is
        // swallowed.
        if (AppUtils.isNotBlank(itemIdDisplay)) {
            try {itemId = Long.valueOf(itemIdDisplay);}catch (Exception ex) { }
        }

        // without a stored id the title is passed on as the name of a new item
        if (itemId > 0) {
            // For example, a row with _id 12 opens the editor on item 12 with no seed name.
            ItemEditDialog.showEditor(getFragmentManager(), itemId, null, this);
        } else {
            ItemEditDialog.showEditor(getFragmentManager(), itemId, title, this);
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes each time the dialog resumes.
        reloadItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the keyboard hidden on the dialog's own window when it opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onItemDeleted(long id) {
        // Both editor callbacks reload, so new, edited or removed items show at once.
        reloadItems();
    }

    @Override
    public void onItemSaved(long id) {
        reloadItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor still held by the adapter after super.onDestroy returns.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
    }

}
