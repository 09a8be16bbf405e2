/*
 * Shows a form dialog that creates or edits one stock item and writes the result to the item
 * table. A caller opens it through showEditor or showWithDetails, which set the id, a seed name,
 * description, price and listener on a new instance before showing it. onCreateView wires the
 * fields and buttons, and onViewCreated fills them from the stored row, or from the seed values
 * when the query returns no row. saveItem or deleteItem then writes to the database, reports the
 * id to the listener and closes the dialog. An id above 0 marks an existing item; any other id
 * means a new one.
 */
package com.obtanor.atworkseries.fragment;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import app.data.AccountingDatabase;
import app.db.adapter.TitleDropdownAdapter;
import app.dialogs.BaseFragment;
import app.dialogs.ConfirmDialogBuilder;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

public class ItemEditDialog extends BaseFragment
{
    /**
     * Callback for whoever opened the editor; each method receives the id that was just deleted or
     * saved, and is called before the dialog is dismissed.
     */
    public interface ItemChangeListener {
        void onItemDeleted(long id);
        void onItemSaved(long id);
    }
    /**
     * May be null; each use checks it first.
     */
    ItemChangeListener listener;

    private EditText nameField;
    private EditText descriptionField;
    private EditText priceField;
    private EditText taxRateField;
    private ToggleButton taxableToggle;
    private AutoCompleteTextView categoryField;

    /**
     * Above 0 for an existing row, which selects the edit title, shows the delete button and makes
     * saveItem update; otherwise saveItem inserts and replaces this value with the new row's id.
     */
    private long itemId;
    /**
     * Seed for the name field; it stays in the field only when no stored row is found, because a
     * found row's title overwrites it.
     */
    private String itemName;
    /**
     * Seeds for a new item's description and price; unlike itemId and itemName, they are not
     * written to the saved instance state.
     */
    private String initialDescription;
    private String initialPrice;

    /**
     * Opens the editor with no description or price seeds, e.g. showEditor(fm, 0, null, this) for
     * a blank new item.
     */
    public static void showEditor(FragmentManager fragmentManager, long id, String initialName, ItemChangeListener listener) {
        showWithDetails(fragmentManager, id, initialName, null, null, listener);
    }

    /**
     * The fields are assigned directly on the instance before show, so they are in place when the
     * lifecycle callbacks read them; the fragment tag is item_edit.
     */
    public static void showWithDetails(FragmentManager fragmentManager, long id, String initialName,
            String description, String price, ItemChangeListener listener) {
        ItemEditDialog dialog = new ItemEditDialog();
        dialog.listener = listener;
        dialog.itemId = id;
        dialog.itemName = initialName;
        dialog.initialDescription = description;
        dialog.initialPrice = price;
        dialog.show(fragmentManager, "item_edit");
    }

    /**
     * The tax rate field shows only while the toggle is checked; GONE removes it from the layout
     * entirely.
     */
    private void updateTaxableVisibility() {
        taxRateField.setVisibility(taxableToggle.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for confirmation first; the delete runs only from the yes button's handler.
     */
    protected void confirmDelete() {
        ConfirmDialogBuilder.createConfirmDialog(getActivity())
                .setMessage(getString(R.string.msg_delete_item_confirmation))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem();
                    }
                })
                .create()
                .show();
    }

    /**
     * Deletes by itemId, notifies the listener while the dialog is still attached so the opener
     * can reload, and then dismisses.
     */
    private void deleteItem() {
        database.deleteItem(dataStore, itemId);
        if (listener != null) listener.onItemDeleted(itemId);
        dismiss();
    }

    /**
     * Reads every field first, then rejects a blank name with an alert, leaving the dialog open
     * and writing nothing.
     */
    protected void saveItem()
    {
        String category = categoryField.getText().toString();
        String name = nameField.getText().toString();
        String description = descriptionField.getText().toString();
        // Price and tax rate are both parsed by parseEditableDouble; the tax rate is stored as the
        // raw double, while the price goes through formatAmountPrecise.
        double price = AppUtils.parseEditableDouble(priceField.getText());
        double taxRate = AppUtils.parseEditableDouble(taxRateField.getText());

        if (AppUtils.isBlank(name)) {
            showAlert(getString(R.string.msg_item_required));
            return;
        }

        ContentValues values = new ContentValues();
        // Ties the item to the current company through dataStore's id.
        values.put("i_co_id", dataStore.getId());
        values.put("i_name", name);
        values.put("i_category", category);
        values.put("i_description", description);
        values.put("i_retailprice", AppUtils.formatAmountPrecise(price));
        // Stored as 1 or 0 and read back in onViewCreated with AccountingDatabase.getBoolean.
        values.put("i_istaxable", taxableToggle.isChecked() ? 1 : 0);
        values.put("i_taxrate", taxRate);

        // existing items are updated, new ones inserted
        if (itemId > 0) {
            // The row's own id is also included in the values given to updateItem.
            values.put("_id", itemId);
            database.updateItem(itemId, values);
        } else {
            // The id returned by insertItem replaces the old one, so the listener below receives
            // the new row's id.
            itemId = database.insertItem(dataStore, values);
        }

        if (listener != null) listener.onItemSaved(itemId);
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and with it the values set by the factory, across activity
        // re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores what onSaveInstanceState wrote; a new dialog has no bundle and keeps the
        // factory's values.
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getLong("itemId");
            itemName = savedInstanceState.getString("itemName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        String dialogAddTitle = getString(R.string.title_add_item);
        // For example, itemId 5 gives the edit title and itemId 0 the add title.
        String dialogTitle = itemId > 0 ? getString(R.string.title_edit_item) : dialogAddTitle;
        getDialog().setTitle(dialogTitle);

        final View view = inflater.inflate(R.layout.billing_fragment_item_edit, null);

        // The category dropdown uses the action bar's themed context when the activity has an
        // action bar, and the fragment's context otherwise.
        ActionBar actionBar = getActivity().getActionBar();
        Context context = getContext();
        if (actionBar != null) {
            context = actionBar.getThemedContext();
        }

        categoryField = (AutoCompleteTextView) view.findViewById(R.id.item_category);
        categoryField.setAdapter(TitleDropdownAdapter.create(context, dataStore, database));
        // Suggestions appear after one typed character.
        categoryField.setThreshold(1);

        nameField = (EditText) view.findViewById(R.id.item_name);
        descriptionField = (EditText) view.findViewById(R.id.item_description);
        priceField = (EditText) view.findViewById(R.id.item_price);
        taxRateField = (EditText) view.findViewById(R.id.item_taxrate);
        taxableToggle = (ToggleButton) view.findViewById(R.id.item_is_taxable);
        // This is a click listener, not a change listener, so setChecked calls made in code do not
        // update the tax rate visibility.
        taxableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTaxableVisibility();
            }
        });

        Button saveButton = (Button) view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View deleteButton = view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        // Delete is offered only for an existing item.
        deleteButton.setVisibility(itemId > 0 ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("itemId", itemId);
        outState.putString("itemName", itemName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        nameField.setText(itemName);

        // When a row is found, its stored values take precedence over any seeds; the cursor is
        // closed after both branches.
        Cursor cursor = database.queryItem(itemId);
        if (cursor.moveToFirst()) {
            String title = AccountingDatabase.getString(cursor, "i_name");
            String category = AccountingDatabase.getString(cursor, "i_category");
            AccountingDatabase.getString(cursor, "i_code");
            String description = AccountingDatabase.getString(cursor, "i_description");
            String taxRate = AccountingDatabase.getString(cursor, "i_taxrate");
            String retailPrice = AccountingDatabase.getString(cursor, "i_retailprice");
            boolean isTaxable = AccountingDatabase.getBoolean(cursor, "i_istaxable");

            // Stored price and tax rate strings must parse as doubles, because Double.valueOf
            // throws on any other text; blank values leave the field empty.
            String priceDisplay = AppUtils.isNotBlank(retailPrice)
                    ? AppUtils.formatAmount(Double.valueOf(retailPrice)) : "";
            String taxRateDisplay = AppUtils.isNotBlank(taxRate)
                    ? AppUtils.formatNumber(Double.valueOf(taxRate)) : "";

            nameField.setText(title);
            categoryField.setText(category);
            priceField.setText(priceDisplay);
            taxRateField.setText(taxRateDisplay);
            taxableToggle.setChecked(isTaxable);
            descriptionField.setText(description);
        } else {
            // new item: taxable by default depending on the company's tax setting
            boolean isTaxable = dataStore.getTaxType() > 1;
            // For example, a tax type of 2 pre-checks the toggle, while 0 or 1 leaves it
            // unchecked.
            taxableToggle.setChecked(isTaxable);

            nameField.setText(itemName);
            descriptionField.setText(initialDescription);
            priceField.setText(initialPrice);
        }
        cursor.close();

        // Needed here because setChecked above does not fire the toggle's click listener.
        updateTaxableVisibility();

        // When a name is already present, focus moves straight to the price.
        if (AppUtils.isNotBlank(nameField.getText().toString())) {
            priceField.requestFocus();
        }
    }
}
