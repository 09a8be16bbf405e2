/*
 * Shows, as a plain list of names, the note templates that AccountingDatabase.getNotes returns for
 * the current company, and reloads them each time the fragment resumes. onResume fills templates
 * and the adapter from the same loop, so a tapped row's position indexes the matching entry, whose
 * invoice id and memo go to the host activity.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.data.AccountingDatabase;
import com.obtanor.atworkseries.data.LedgerEntry;

import java.util.ArrayList;

/**
 * Lists the note templates used most recently, newest first. Choosing one hands its id and text
 * to the host activity.
 */
public class RecentTemplatesFragment extends Fragment {

    public interface RecentTemplateListener {
        void onRecentTemplateChosen(long id, String notes);
    }

    private RecentTemplateListener listener;
    private ListView listView;
    private ArrayList<LedgerEntry> templates = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RecentTemplateListener.
        listener = (RecentTemplateListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // templates is replaced on each resume together with the adapter, so position
                // still matches the rows shown.
                LedgerEntry template = templates.get(position);
                listener.onRecentTemplateChosen(template.getInvoiceId(), template.getMemo());
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so a template just used on the other tab shows up.
        AccountingDatabase database = AccountingDatabase.getInstance();
        templates = database.getNotes(database.getCurrentCompany().getId(), null, null);
        ArrayList<String> names = new ArrayList<>();
        for (LedgerEntry template : templates) {
            // The row label is the entry's customer name, while a click hands on its invoice id
            // and memo instead.
            names.add(template.getCustomerName());
        }
        // A new adapter each time, since names is rebuilt from scratch.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }
}
