/*
 * Edits per-company default memo and two notes for invoices or estimates, each type stored under
 * its own three pref keys. The transaction type button's tag selects the type. loadInvoiceFields
 * fills the fields from that type's prefs, and saveInvoiceFields writes them back under the same
 * type's keys. Switching type overwrites any unsaved text in the fields. The instance is retained
 * across configuration changes, so the title from showDialog survives.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;

import de.mrapp.android.dialog.MaterialDialog;

public class InvoiceNotesDialog extends BaseFragment {

    private String title;

    /**
     * Its tag holds "invoice" or "estimate". Load and save both read it, so each works on the type
     * shown at that moment.
     */
    private Button transactionTypeButton;
    private EditText memoField;
    private EditText note1Field;
    private EditText note2Field;

    /**
     * If the tag matches neither type, all three fields are cleared to empty strings.
     */
    private void loadInvoiceFields() {

        String type = (String) transactionTypeButton.getTag();
        String prefMemo = "";
        String prefNote1 = "";
        String prefNote2 = "";

        // Load invoice defaults
        if (AccountingDatabase.isInvoice(type)) {
            prefMemo = dataStore.getPref("if_mem");
            prefNote1 = dataStore.getPref("if_no1");
            prefNote2 = dataStore.getPref("if_no2");
        }

        if (AccountingDatabase.isEstimate(type)) {
            prefMemo = dataStore.getPref("if_meme");
            prefNote1 = dataStore.getPref("if_no1e");
            prefNote2 = dataStore.getPref("if_no2e");
        }

        memoField.setText(prefMemo);
        note1Field.setText(prefNote1);
        note2Field.setText(prefNote2);
    }

    /**
     * Shown under the same "edit_form" tag that FormDefaultsDialog and NumberSequenceDialog use.
     */
    public static void showDialog(FragmentManager ft, String title) {

        InvoiceNotesDialog dialog = new InvoiceNotesDialog();
        dialog.title = title;

        dialog.show(ft, "edit_form");
    }

    /**
     * Writes all three values exactly as typed, empty text included. It does not dismiss; the save
     * button does that afterwards.
     */
    protected void saveInvoiceFields() {

        String type = (String) transactionTypeButton.getTag();
        String prefMemo = memoField.getText().toString();
        String prefNote1 = note1Field.getText().toString();
        String prefNote2 = note2Field.getText().toString();

        // Save invoice defaults
        if (AccountingDatabase.isInvoice(type)) {
            database.savePref(dataStore.getId(), "if_mem", prefMemo);
            database.savePref(dataStore.getId(), "if_no1", prefNote1);
            database.savePref(dataStore.getId(), "if_no2", prefNote2);
        }

        if (AccountingDatabase.isEstimate(type)) {
            database.savePref(dataStore.getId(), "if_meme", prefMemo);
            database.savePref(dataStore.getId(), "if_no1e", prefNote1);
            database.savePref(dataStore.getId(), "if_no2e", prefNote2);
        }
    }

    //----------------------------------------------------------------
    // Activity Lifecycle
    //----------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.billing_fragment_form_invoice, null);

        getDialog().setTitle(title);

        memoField = (EditText) view.findViewById(R.id.default_memo);
        note1Field = (EditText) view.findViewById(R.id.default_note1);
        note2Field = (EditText) view.findViewById(R.id.default_note2);

        // Transaction type button
        transactionTypeButton = (Button) view.findViewById(R.id.btn_transactiontype);
        // Starting on invoice makes the first load, at the end of onCreateView, read the invoice
        // keys.
        transactionTypeButton.setTag("invoice");
        transactionTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String[] options = new String[]{
                        getString(R.string.title_for_invoice),
                        getString(R.string.title_for_estimate)
                };


                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int select) {
                        String label = "";

                        // Index 0 maps to invoice and 1 to estimate, as in options. Each choice
                        // retags the button and then reloads, so the fields show the new type's
                        // saved values.
                        if (select==0) {
                            label = getString(R.string.title_for_invoice);
                            transactionTypeButton.setTag("invoice");
                            loadInvoiceFields();
                        }

                        if (select==1) {
                            label = getString(R.string.title_for_estimate);
                            transactionTypeButton.setTag("estimate");
                            loadInvoiceFields();
                        }

                        transactionTypeButton.setText(label);
                    }
                };

                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .setTitle(R.string.title_select_a_sale_type)
                        .setItems(options, l)
                        .setNegativeButton(R.string.cancel, null)
                        .create();

                dialog.show();
            }
        });

        Button saveButton = (Button) view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveInvoiceFields();
                // Save writes and then closes; cancel closes without writing anything.
                dismiss();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs after the fields and the tag are assigned, because it reads all of them.
        loadInvoiceFields();
        return view;
    }
}
