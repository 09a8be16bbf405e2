/*
 * Lists the current company's items grouped under category headers, filtered by a search box, and
 * either edits or picks the tapped item. Created directly, it is an embedded list whose menu adds
 * or exports items and whose taps open ItemEditDialog. Created through showPicker, it shows as a
 * dialog and hands the tapped id to the pick listener. Each reload runs an ItemLoadTask, which
 * queries on a background thread and then swaps in a new ProductListAdapter, closing the previous
 * cursor. Reloads follow each search edit, each resume, and each save or delete reported by the
 * editor.
 */
package com.obtanor.atworkseries.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import app.dialogs.ExportItemsDialog;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ItemListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        ItemEditDialog.ItemChangeListener
{
    /**
     * Receives the _id of the row tapped in pick mode.
     */
    public interface ItemPickListener {
        void onItemPicked(long itemId);
    }

    private StickyListHeadersListView listView;
    private EditText searchField;

    /**
     * Set only by showPicker before the fragment is shown; onCreate uses it to choose between
     * dialog and embedded display.
     */
    private boolean pickMode;
    private ItemPickListener pickListener;
    private String title;

    /**
     * Holds the cursor currently on screen; it is replaced on each reload and released in
     * onDestroy.
     */
    private ProductListAdapter adapter;


    /**
     * The export dialog's callback either mails the written file or shows its path in an alert.
     */
    private void exportItems()
    {
        ExportItemsDialog.showExportDialog(getFragmentManager(), new ExportItemsDialog.ItemsExportListener() {
            @Override
            public void onExport(File file, boolean isEmail) {
                if (isEmail) {
                    sendEmail(file);
                } else {
                    showAlert("Saved to " + file.getPath());
                }
            }
        });
    }

    /**
     * pickMode and the listener are set before show because onCreate reads pickMode.
     */
    public static void showPicker(FragmentManager fragmentManager, String title, ItemPickListener listener) {
        ItemListFragment dialog = new ItemListFragment();
        dialog.pickListener = listener;
        dialog.pickMode = true;
        dialog.title = title;
        dialog.show(fragmentManager, "pick_item");
    }

    /**
     * Sends the file as an attachment to the company's own address through a chooser; the read-URI
     * flag lets the chosen mail app open the file behind the URI.
     */
    protected void sendEmail(File file)
    {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/html");
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {dataStore.getEmail()});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title_export_items));
        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
        mailIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(context, file));
        mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(mailIntent, null));
    }

    /**
     * Each call starts a new task, and each finished task replaces the list with its own cursor.
     */
    protected void reloadItems()
    {
        new ItemLoadTask().execute();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Keeps pickMode, title and pickListener across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Shown as a dialog only in pick mode; otherwise the fragment's view is embedded in its
        // container.
        setShowsDialog(pickMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.item_list_home, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.billing_fragment_item_list, null);

        searchField = (EditText) view.findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, each keystroke included, starts a reload.
                reloadItems();
            }
        });
        listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        // With stickiness off, headers scroll away with the list, and rows are drawn under the
        // header area.
        listView.setDrawingListUnderStickyHeader(true);
        listView.setAreHeadersSticky(false);

        if (pickMode) {
            // The title is set only in pick mode, the only mode in which a dialog exists.
            getDialog().setTitle(title);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (pickMode) {
            // id is the row's _id column, as CursorAdapter supplies it.
            pickListener.onItemPicked(id);
            dismiss();
        } else {
            // The editor reports back through onItemSaved or onItemDeleted, and both reload this
            // list.
            ItemEditDialog.showEditor(getFragmentManager(), id, null, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_add) {
            // Id 0 opens the editor for a new item.
            ItemEditDialog.showEditor(getFragmentManager(), 0, null, this);
            return true;
        }
        if (itemId == R.id.menu_export) {
            exportItems();
        }
        // Menu items other than add fall through to false.
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes on every resume, so changes made while the fragment was hidden appear.
        reloadItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Keeps the keyboard hidden when the list appears, even though the screen has a search
        // field.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Binds rows from the search cursor and supplies category headers to the sticky list.
     */
    public class ProductListAdapter extends CursorAdapter implements StickyListHeadersAdapter
    {
        public ProductListAdapter(Context context, Cursor cursor) {
            // The third argument turns on autoRequery.
            super(context, cursor, true);
        }

        // items are grouped under their category
        @Override
        public long getHeaderId(int position)
        {
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                String category = AccountingDatabase.getString(cursor, "i_category");
                String key = AppUtils.trimOrEmpty(category);
                // Rows whose trimmed category strings are equal share a header id; for example,
                // "Tools" and " Tools " fall under one header.
                return key.hashCode();
            }
            return 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a new header view on every call; the text is the category or, when that is
            // blank, the uncategorized label.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.billing_list_item_product_header, null);
            TextView textView = (TextView) view.findViewById(R.id.text1);

            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                String category = AccountingDatabase.getString(cursor, "i_category");
                if (AppUtils.isNotBlank(category)) {
                    textView.setText(category);
                } else {
                    textView.setText(getString(R.string.lbl_uncategorized));
                }
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            AccountingDatabase.getString(cursor, "_id");
            String title = AccountingDatabase.getString(cursor, "i_name");
            String retailPrice = AccountingDatabase.getString(cursor, "i_retailprice");
            String description = AccountingDatabase.getString(cursor, "i_description");

            TextView titleText = (TextView) view.findViewById(R.id.text1);
            TextView descriptionText = (TextView) view.findViewById(R.id.text2);
            TextView priceText = (TextView) view.findViewById(R.id.text3);

            String priceDisplay = "";
            if (AppUtils.isNotBlank(retailPrice)) {
                // Stored prices must parse as doubles; the shared priceFormat renders them.
                priceDisplay = priceFormat.format(Double.valueOf(retailPrice));
            }

            titleText.setText(title);
            descriptionText.setText(description);
            priceText.setText(priceDisplay);

            descriptionText.setVisibility(AppUtils.isNotBlank(description) ? View.VISIBLE : View.GONE);
            // An empty description collapses its view, while an empty price becomes INVISIBLE and
            // so keeps its space in the row.
            priceText.setVisibility(AppUtils.isNotBlank(priceDisplay) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return LayoutInflater.from(context).inflate(R.layout.billing_list_item_product, null);
        }
    }

    /**
     * Runs one search off the main thread and hands the resulting cursor to the list when it
     * completes.
     */
    class ItemLoadTask extends AsyncTask<Void,Void,Boolean>
    {
        private Cursor cursor;
        private String queryPattern;

        @Override
        protected void onPreExecute()
        {
            // The search text is read on the main thread when the task starts.
            queryPattern = searchField.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Queries the current company's items that match the pattern captured in onPreExecute.
            cursor = database.searchItems(dataStore.getId(), queryPattern, true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The new adapter is attached before the old one's cursor is released, so the list
            // never binds a closed cursor; changeCursor(null) closes that old cursor.
            ProductListAdapter oldAdapter = adapter;
            adapter = new ProductListAdapter(getActivity(), cursor);
            listView.setAdapter(adapter);
            if (oldAdapter != null) {
                oldAdapter.changeCursor(null);
            }
        }
    }

    @Override
    public void onItemDeleted(long id) {
        // Both editor callbacks just refresh the list.
        reloadItems();
    }

    @Override
    public void onItemSaved(long id) {
        reloadItems();
    }

    @Override
    public void onDestroy()
    {
        // Closes the last cursor before the fragment goes away.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
