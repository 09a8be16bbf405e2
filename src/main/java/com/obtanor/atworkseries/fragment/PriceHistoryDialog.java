/*
 * Lists an item's past prices and returns the tapped price to the caller. showHistory stores the
 * item id and listener. onCreateView reads the item's name for the title and attaches an
 * ItemPriceAdapter for that item; a tap passes the row's tl_rate string to the listener and closes
 * the dialog.
 */
package com.obtanor.atworkseries.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.db.adapter.ItemPriceAdapter;
import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;

public class PriceHistoryDialog extends BaseFragment
{
    public interface PriceSelectListener {
        void onPriceSelected(String key);
    }

    /**
     * Set by showHistory before display; both the name query and the adapter use it.
     */
    private Long itemId;
    PriceSelectListener listener;
    private ListView listView;

    public static void showHistory(FragmentManager fragmentManager, Long itemId, PriceSelectListener listener) {
        PriceHistoryDialog dialog = new PriceHistoryDialog();
        dialog.itemId = itemId;
        dialog.listener = listener;
        dialog.show(fragmentManager, "pricelist");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Cursor cursor = database.queryItem(itemId);
        // Falls back to "item" when the query returns no row for the id.
        String title = "item";
        if (cursor.moveToFirst()) {
            title = AccountingDatabase.getString(cursor, "i_name");
        }
        cursor.close();

        // getDialog is null when the fragment is not shown as a dialog, so the title is set only
        // when a dialog exists.
        if (getDialog() != null) {
            getDialog().setTitle(getString(R.string.title_previous_price, title));
        }

        View view = inflater.inflate(R.layout.fragment_itemprice_history, null);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(ItemPriceAdapter.create(getActivity(), dataStore, database, itemId));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
                // The price goes back as the raw tl_rate string, without parsing.
                String key = AccountingDatabase.getString(cursor, "tl_rate");

                listener.onPriceSelected(key);
                dismiss();
            }
        });
        return view;
    }
}
