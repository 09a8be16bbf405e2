/*
 * Edits per-company defaults for new invoices or estimates: terms, a default item and, for
 * invoices only, a payment type. A button tagged "invoice" or "estimate" selects which set is
 * shown. refreshFields loads that type's prefs into the fields, and saveDefaults writes the fields
 * back under the keys of whichever type is selected at save time. Item and payment type can also
 * be chosen from pickers whose callbacks fill the fields.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.db.adapter.MethodDropdownAdapter;
import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.fragment.ItemPickerDialog;
import com.obtanor.atworkseries.fragment.PaytypePickerFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.itemlookup.ItemAutoCompleter;

import de.mrapp.android.dialog.MaterialDialog;

public class FormDefaultsDialog extends BaseFragment
        implements ItemPickerDialog.ItemSelectListener, PaytypePickerFragment.OnPaytypeSelectedListener {

    /**
     * Set by showDialog and applied as the dialog title in onCreateView. It lives only in the
     * retained instance, not in arguments.
     */
    private String title;

    private View paytypeBlock;
    private TextView itemTitle;
    private Button transactionTypeButton;
    private EditText termsField;
    private AutoCompleteTextView paytypeField;
    private AutoCompleteTextView itemField;

    private void refreshFields() {

        // The selected type is held in the button's tag, not in its text; onCreateView starts it
        // as "invoice".
        String type = (String) transactionTypeButton.getTag();
        String prefItemKey = null;
        // All defaults stay empty if the tag matches neither type.
        String prefItemValue = "";
        String prefPaytype = "";
        String prefTerms = "";

        // Load invoice defaults
        if (AccountingDatabase.isInvoice(type)) {
            prefItemKey = "if_dit";
            prefItemValue = dataStore.getPref(prefItemKey);
            itemTitle.setText(R.string.title_default_new_invoice_item);
            prefPaytype = dataStore.getPref("if_payt");
            prefTerms = dataStore.getPref("if_tm");

            paytypeBlock.setVisibility(View.VISIBLE);
        }

        // In the estimate branch prefPaytype stays empty and its block is hidden, so no payment
        // type is shown or saved for estimates.
        if (AccountingDatabase.isEstimate(type)) {
            prefItemKey = "if_dite";
            prefItemValue = dataStore.getPref(prefItemKey);
            itemTitle.setText(R.string.title_default_new_estimate_item);
            prefTerms = dataStore.getPref("if_tme");

            paytypeBlock.setVisibility(View.GONE);
        }

        // The payment type is set even while hidden, which clears any value left over from the
        // invoice view.
        termsField.setText(prefTerms);
        paytypeField.setText(prefPaytype);

        FragmentActivity activity = getActivity();
        // This runs on every type switch. No pref key is passed: each bind adds a watcher, and a
        // keyed watcher would write the other type's key on the next switch. Save stores the item.
        ItemAutoCompleter.bindItemAutoComplete(database, dataStore, activity, null, prefItemValue, itemField, null, null, null, null);
    }

    public static void showDialog(FragmentManager ft, String title) {

        FormDefaultsDialog dialog = new FormDefaultsDialog();
        dialog.title = title;

        dialog.show(ft, "edit_form");
    }

    /**
     * The item is stored as its id when a picked id above 0 is present, otherwise as the typed
     * text. For example, picking item 42 stores "42", while typing "Labor" with no picked id
     * stores "Labor". Only the current type's keys are written, then the dialog closes.
     */
    protected void saveDefaults() {

        String type = (String) transactionTypeButton.getTag();

        // onItemSelected sets this tag; it is null until an item has been picked.
        Long itemId = (Long) itemField.getTag(R.id.tag_id);
        String prefItemValue = itemField.getText().toString();
        if (itemId != null && itemId>0) {
            prefItemValue = itemId + "";
        }

        String prefPaytype = paytypeField.getText().toString();
        String prefTerms = termsField.getText().toString();

        // Save invoice defaults
        if (AccountingDatabase.isInvoice(type)) {
            database.savePref(dataStore.getId(), "if_tm", prefTerms);
            database.savePref(dataStore.getId(), "if_dit", prefItemValue);
            database.savePref(dataStore.getId(), "if_payt", prefPaytype);
        }

        if (AccountingDatabase.isEstimate(type)) {
            database.savePref(dataStore.getId(), "if_tme", prefTerms);
            database.savePref(dataStore.getId(), "if_dite", prefItemValue);
        }

        dismiss();
    }

    /**
     * targetId passes through the picker and comes back in onItemSelected to say which field to
     * fill.
     */
    protected void pickItem(int targetId) {
        ItemPickerDialog.showPicker(getFragmentManager(), targetId, getString(R.string.title_items), this);
    }

    protected void pickPaymentType(int targetId) {
        PaytypePickerFragment.showPaytypePicker(getFragmentManager(), targetId, getString(R.string.title_payment_methods), this);
    }

    /**
     * Only the default item field is handled, and other target ids are ignored. The id and label
     * are kept as tags so saveDefaults can store the id instead of the text.
     */
    @Override
    public void onItemSelected(int targetId, long itemId, String label, String code, String description, String basicPriceFormatted) {

        switch (targetId) {
            case R.id.invoice_form_default_item:
                itemField.setTag(R.id.tag_id, itemId);
                itemField.setTag(R.id.tag_name, label);
                itemField.setText(label);
                break;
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
        View view = inflater.inflate(R.layout.billing_fragment_form_defaults, null);

        getDialog().setTitle(title);

        termsField = (EditText) view.findViewById(R.id.default_terms);
        itemField = (AutoCompleteTextView) view.findViewById(R.id.invoice_form_default_item);

        // Set up paytype editor
        FragmentActivity activity = getActivity();
        paytypeField = (AutoCompleteTextView) view.findViewById(R.id.invoice_form_paytype);
        // Payment method suggestions start after one typed character.
        paytypeField.setAdapter(MethodDropdownAdapter.create(activity, dataStore, database));
        paytypeField.setThreshold(1);

        View paytypeButton = view.findViewById(R.id.btn_invoice_form_paytype);
        paytypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPaymentType(itemField.getId());
            }
        });

        View itemButton = view.findViewById(R.id.btn_invoice_form_default_item);
        itemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickItem(itemField.getId());
            }
        });

        paytypeBlock = view.findViewById(R.id.block_paytype);
        itemTitle = (TextView) view.findViewById(R.id.invoice_form_default_item_title);

        // Transaction type button
        transactionTypeButton = (Button) view.findViewById(R.id.btn_transactiontype);
        // Starts on invoice, so the first refreshFields at the end of onCreateView loads the
        // invoice defaults.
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

                        // Index 0 is invoice and 1 is estimate, matching the order of options.
                        // Each choice retags the button and reloads the fields before the label is
                        // set, and Cancel leaves both untouched.
                        if (select==0) {
                            label = getString(R.string.title_for_invoice);
                            transactionTypeButton.setTag("invoice");
                            refreshFields();
                        }

                        if (select==1) {
                            label = getString(R.string.title_for_estimate);
                            transactionTypeButton.setTag("estimate");
                            refreshFields();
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
                saveDefaults();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Must run last, because refreshFields reads the tag and every field assigned above.
        refreshFields();
        return view;
    }

    /**
     * The id argument is not read; any selection fills the payment type field.
     */
    @Override
    public void onPaytypeSelected(int what, String label) {
        paytypeField.setText(label);
    }
}
