/*
 * Shows an editable name for each status of the invoice or estimate category and writes the names
 * back. showStatus sets the type and listener. onCreateView maps the type to a category, queries
 * its statuses and skips types 5 and 6. For each remaining status it inflates a row whose label
 * depends on st_type and whose field is tagged with the status id, and records a StatusRow. save
 * finds each field by that tag, falls back to the label text when the field is blank, updates the
 * status and then notifies the listener.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;
import app.data.AccountingDatabase;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.util.ArrayList;

public class StatusListDialog extends BaseFragment  {
    private String type;
    private StatusListener listener;
    /**
     * Filled in onCreateView in display order; save walks it to find each row's field by its
     * "status_" + id tag.
     */
    ArrayList<StatusRow> rows = new ArrayList<>();

    public static void showStatus(FragmentManager fm, String type, StatusListener listener) {
        StatusListDialog od = new StatusListDialog();
        od.listener = listener;
        od.type = type;
        od.show(fm, "dialog_status");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps type, listener and rows, which are plain fields, across
        // activity recreation.
        setRetainInstance(true);
    }

     /**
      * displayName holds the label shown for the row; save uses it as the name when the field is
      * left blank.
      */
     public class StatusRow {
         public StatusRow(long id, String name) {
             this.id = id;
             this.name = name;
         }

         long id;
         String name;
         String displayName;
     }

    /**
     * Writes one update for each listed row, even if its name is unchanged, then notifies the
     * listener once and dismisses. Example: clearing the field of a type 7 status saves the draft
     * label text as its name.
     */
    protected void save() {

        String text;
        for(StatusRow row : rows) {
            text = ((EditText) getView().findViewWithTag("status_" + row.id)).getText().toString();
            if (AppUtils.isBlank(text)) {
                text = row.displayName;
            }
            ContentValues values = new ContentValues();
            values.put("_id",     row.id);
            values.put("st_name", text);
            database.updateStatus(dataStore, row.id, values);
        }
        listener.onSaved();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.billing_fragment_status_list, null);
        // A type other than "invoice" or "estimate" keeps category 0 and an empty title.
        int statusType = 0;
        String title = "";


        if ("invoice".equals(type)) {
            statusType = 2;
            title = getString(R.string.title_invoice_status);
        }
        if ("estimate".equals(type)) {
            statusType = 3;
            title = getString(R.string.title_estimate_status);
        }

        getDialog().setTitle(title);


        // Load statuses
        Cursor listCursor = database.queryStatusByCategory(dataStore.getId(), statusType);
        if (listCursor.moveToFirst()) {
             LinearLayout list = (LinearLayout) view.findViewById(R.id.block_list);
            // Loop through statuses
            for (int i = 0; i < listCursor.getCount(); i++) {
                // Each pass positions the cursor by index, so the loop visits each row of the
                // result once.
                listCursor.moveToPosition(i);

                long   id        = AccountingDatabase.getLong(listCursor, "_id");
                int    stType   = AccountingDatabase.getInt(listCursor, "st_type");
                String stName   = AccountingDatabase.getString(listCursor, "st_name");

                // Ignore system statuses
                if (stType == 6 || stType == 5) continue;

                StatusRow statusRow = new StatusRow(id, stName);
                View statusRowView = inflater.inflate(R.layout.billing_list_item_status_edit, null);

                TextView fieldLabel = (TextView) statusRowView.findViewById(R.id.field_label);
                TextView fieldValue = (TextView) statusRowView.findViewById(R.id.field_value);

                // The label text comes from st_type; a type that matches none of these cases keeps
                // the row layout's own label text, which then becomes displayName.
                if (stType == 7)  fieldLabel.setText(getString(R.string.title_status_draft));
                if (stType == 10) fieldLabel.setText(getString(R.string.title_status_fully_paid));
                if (stType == 9)  fieldLabel.setText(getString(R.string.title_status_partially_paid));
                if (stType == 8)  fieldLabel.setText(getString(R.string.title_status_pending_payment));

                if (stType == 11) fieldLabel.setText(getString(R.string.title_status_open));
                if (stType == 13) fieldLabel.setText(getString(R.string.title_status_closed_lost));
                if (stType == 12) fieldLabel.setText(getString(R.string.title_status_closed_won));

                fieldValue.setText(stName);
                // This tag is the only link between the field and its StatusRow when save runs.
                fieldValue.setTag("status_"+id);

                statusRow.displayName = fieldLabel.getText().toString();
                rows.add(statusRow);

                list.addView(statusRowView);
            }
            listCursor.close();
        }

        View saveButton = view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }


    /**
     * Called with no arguments after every row is updated and before the dialog is dismissed.
     */
    public interface StatusListener {
        void onSaved();
    }


}
