/*
 * Shows the current company's recent records in a list, in the reverse of the order
 * RecentItem.load returns them; tapping a row opens that record and finishes the host activity. A
 * clear button erases the stored records and also finishes the activity. The records are loaded
 * once in onCreate, and the inner adapter reads that same list for its row count and row contents.
 */
package com.obtanor.atworkseries.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.atworkseries.data.RecentItem;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.FontUtils;

import java.util.ArrayList;
import java.util.Collections;

public class RecentRecordsFragment extends BaseFragment {

    private ListView listView;
    private ArrayList<RecentItem> records;
    private RecentRecordsAdapter adapter;

    /**
     * Reverses the loaded list in place, so stored items A, B, C display as C, B, A.
     */
    private void loadRecords() {
        records = RecentItem.load(preferences, company.getId());
        Collections.reverse(records);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading here, before onCreateView, means records is already filled when the adapter
        // first asks for its count.
        loadRecords();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_recent_records, null);

        listView = (ListView) contentView.findViewById(R.id.list);
        adapter = new RecentRecordsAdapter();
        listView.setAdapter(adapter);
        // The empty view takes the list's place whenever the adapter reports zero records.
        listView.setEmptyView(contentView.findViewById(R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the reversed records list directly, because the adapter serves
                // that list with no header rows.
                records.get(position).open(getActivity());
                getActivity().finish();
            }
        });

        contentView.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After clearing, the activity finishes instead of refreshing, so the in-memory
                // records list is never shown emptied.
                RecentItem.clear(preferences, company.getId());
                getActivity().finish();
            }
        });

        return contentView;
    }

    /*
     * ADAPTERS
     */

    private class RecentRecordsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int id) {
            return records.get(id);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each row binds the record's title and date text into its own inflated layout, then
            // applies the Roboto font to that row.
            View view = getLayoutInflater(null).inflate(R.layout.list_item_recent_record, null);

            RecentItem r = records.get(position);

            String dateString = r.date;
            String title = r.title;

            TextView text1 = (TextView) view.findViewById(R.id.text1);
            TextView date = (TextView) view.findViewById(R.id.text2);

            text1.setText(title);
            date.setText(dateString);

            FontUtils.applyRobotoFont(getActivity(), view);

            return view;
        }
    }
}
