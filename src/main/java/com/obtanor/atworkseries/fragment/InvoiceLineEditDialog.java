/*
 * A dialog fragment that adds one line to a transaction or edits an existing one, then saves it
 * through the accounting database. A caller opens it with showLineEdit, which sets the public id
 * fields directly on the instance. onCreate may cancel an add or choose a default item, and
 * onCreateView binds the views and fills them from the stored line or from the transaction and
 * store defaults. Every edit to an input or toggle calls recalculate, which keeps the computed
 * totals in lineTotals and shows them. save then creates a transaction, adds a line or updates
 * one, depending on which ids are zero. The linked item's id travels as a tag on the title field,
 * and several methods read it.
 */
package com.obtanor.atworkseries.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.data.Customer;
import com.obtanor.atworkseries.data.LineItem;
import com.obtanor.atworkseries.ui.itemlookup.ItemAutoCompleter;
import com.obtanor.atworkseries.utils.AppUtils;
import app.data.AccountingDatabase;
import app.dialogs.BaseFragment;

import java.text.DecimalFormat;

/**
 * Implements the item picker and item editor callbacks so those dialogs can hand a chosen, saved
 * or deleted item back into this line.
 */
public class InvoiceLineEditDialog extends BaseFragment implements ItemPickerDialog.ItemSelectListener,
        ItemEditDialog.ItemChangeListener {
    private AutoCompleteTextView titleInput;
    private EditText descriptionInput, rateInput, qtyInput, taxInput, discountInput;
    private TextView amountView, subtotalView;

    private ToggleButton taxableToggle;
    /**
     * A transactionId of 0 makes save create a new transaction. A transactionLineId of 0 adds a
     * line to an existing transaction, and a positive one updates that line.
     */
    public long transactionLineId, projectId, transactionId;
    /**
     * Set in onCreate only when adding, and passed to the autocompleter as its starting value.
     */
    private Long selectedItemId;
    public String transactionType;
    private String discountType, selectedItemName;

    /**
     * Used only when save creates a new transaction.
     */
    public ContentValues extraValues;
    /**
     * Latest result of computeLineAmounts. It is handed to every save path and kept across
     * instance-state saves.
     */
    private LineItem lineTotals;
    private ImageButton editButton;
    private ToggleButton discountPctToggle;
    /**
     * Shows up to 14 fraction digits without trailing zeros, so 2.50 becomes "2.5" and 3.0 becomes
     * "3".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##############");
    private boolean taxInclusive, discountAppliedBeforeTax;
    public LineEditListener listener;
    /**
     * The tax block shows only when this is above 1. onCreateView replaces it with the value from
     * the line, the transaction or the store.
     */
    private int taxType = 1;
    private View taxBlock, discountBlock;
    private View optionsButton;

    private String formatAmount(double amount) {
        return decimalFormat.format(amount);
    }

    /**
     * Unlinks the line from its item by clearing both tags along with the title, description and
     * rate. Quantity, tax and discount stay as they are.
     */
    private void clearItemFields(final long deletedItemId) {
        titleInput.setTag(R.id.tag_id, null);
        titleInput.setTag(R.id.tag_name, null);
        titleInput.setText("");
        descriptionInput.setText("");
        rateInput.setText("");
    }

    /**
     * When no row matches, the fields stay unchanged. Setting the rate fires the text watcher, so
     * the totals are recomputed.
     */
    private void loadItem(final long itemId) {
        Cursor c = database.queryItem(itemId);
        if (c.moveToFirst()) {
            String name, description, rate, taxRate;
            boolean taxable;

            name = AccountingDatabase.getString(c, "i_name");
            description = AccountingDatabase.getString(c, "i_description");
            rate = AccountingDatabase.getString(c, "i_retailprice");
            taxRate = AccountingDatabase.getString(c, "i_taxrate");

            taxable = AppUtils.isNotBlank(taxRate);
            titleInput.setTag(R.id.tag_id, itemId);
            titleInput.setTag(R.id.tag_name, name);
            titleInput.setText(name);
            descriptionInput.setText(description);
            taxableToggle.setChecked(taxable);
            // An item without a tax rate unchecks the toggle but leaves any tax rate already typed
            // in place.
            if (AppUtils.isNotBlank(taxRate))
                taxInput.setText(taxRate);
            rateInput.setText(rate);
        }
        c.close();
    }

    /**
     * "3".equals(...) also handles a null discountType, which hides the block.
     */
    private void updateDiscountVisibility() {
        discountBlock.setVisibility("3".equals(discountType) ? View.VISIBLE
                : View.GONE);
    }

    /**
     * A null id becomes 0, which means "new". onAttach later assigns the host activity as the
     * listener.
     */
    public static void showLineEdit(FragmentManager f, String transactionType, Long id, Long lineItemId,
                                    ContentValues extraValues, Long projectId, LineEditListener l) {
        InvoiceLineEditDialog newFragment = new InvoiceLineEditDialog();
        newFragment.transactionType = transactionType;
        newFragment.transactionId = id != null ? id : 0;
        newFragment.transactionLineId = lineItemId != null ? lineItemId : 0L;
        newFragment.projectId = projectId != null ? projectId : 0L;
        newFragment.extraValues = extraValues;
        newFragment.listener = l;
        newFragment.show(f, "line_edit");
    }

    public interface LineEditListener {
        void onAddCancelled();

        void onLineSaved(long transactionId);
    }

    /**
     * Only afterTextChanged does anything, so each finished edit recalculates once.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            recalculate();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * The tax input and toggle follow the argument, but the whole block depends only on taxType.
     * With taxType 1 the block stays hidden even when the line is taxable.
     */
    private void setTaxVisible(boolean visible) {
        taxInput.setVisibility(visible ? View.VISIBLE : View.GONE);
        taxableToggle.setChecked(visible);
        boolean collectTax = (taxType <= 1 ? false : true);
        taxBlock.setVisibility(collectTax ? View.VISIBLE : View.GONE);
    }

    /**
     * Recomputes the line totals from the current inputs and updates the amount fields
     * and the visibility of the tax, discount and options views.
     */
    protected void recalculate() {
        double qty = AppUtils.parseEditableDouble(qtyInput.getText());
        double rate = AppUtils.parseEditableDouble(rateInput.getText());
        double taxRate = AppUtils.parseEditableDouble(taxInput.getText());
        boolean taxable = taxableToggle.isChecked();

        boolean useDiscountBeforeTax = this.discountAppliedBeforeTax;
        int taxType = this.taxType;
        double discount = AppUtils.parseEditableDouble(discountInput.getText());
        boolean discountIsPct = discountPctToggle.isChecked();
        boolean shipTaxable = taxableToggle.isChecked();

        // The toggle state supplies both taxable flags and shipTaxable. The zero and the two nulls
        // are the same on every call.
        lineTotals = database.computeLineAmounts(qty, rate, taxable, taxable, taxRate, 0, discount,
                discountIsPct, useDiscountBeforeTax, null, null, shipTaxable, taxType, taxInclusive);

        double amount = lineTotals.amount;
        String value = priceFormat.format(amount);
        amountView.setText(value);
        // The tag holds the unformatted double, and save reads the amount from it rather than from
        // the formatted text.
        amountView.setTag(amount);

        amount = lineTotals.subtotal;
        value = priceFormat.format(amount);
        subtotalView.setText(value);
        subtotalView.setTag(amount);

        // Tax visibility follows the computed result, not the toggle by itself.
        setTaxVisible(lineTotals.taxable);

        updateDiscountVisibility();

        Long itemId = (Long) titleInput.getTag(R.id.tag_id);
        // The options button shows when an item is linked, so price history applies, or when an
        // existing transaction still has its tax or discount block hidden, so the menu can turn it
        // on.
        boolean showOptionsButton = (itemId != null && itemId > 0) || (transactionId > 0
                && (taxBlock.getVisibility() == View.GONE || discountBlock.getVisibility() == View.GONE));
        // optionsButton is found only after the text watchers are attached in onCreateView, so an
        // earlier recalculation sees null.
        if (optionsButton != null) {
            optionsButton.setVisibility(showOptionsButton ? View.VISIBLE : View.GONE);
        }
    }

    protected void save() {
        // Recomputes first so lineTotals and the amount tag match the current inputs.
        recalculate();

        String title, description;
        Long itemId;
        double rate, amount, qty;

        title = titleInput.getText().toString();
        itemId = (Long) titleInput.getTag(R.id.tag_id);
        description = descriptionInput.getText().toString();
        // amountView's tag was set to 0d in onCreateView and is refreshed by each recalculation,
        // so it is never null here.
        amount = AppUtils.parseDoubleSafe(amountView.getTag().toString());
        rate = AppUtils.parseEditableDouble(rateInput.getText());
        qty = AppUtils.parseEditableDouble(qtyInput.getText());

        // A negative transactionLineId matches no branch. Nothing is written, but the listener is
        // still called and the dialog closes.
        if (transactionId == 0) {
            // when adding, a new transaction will be created
            Customer c = Customer.createDefault(getActivity(), dataStore);

            // The new transaction's id is kept so the listener receives it below.
            transactionId = database.saveTransaction(c, null, dataStore, transactionType, itemId, title, description, discountType,
                    lineTotals, extraValues);
        } else {
            if (transactionLineId == 0) {
                database.addLineItem(dataStore, transactionId, transactionType, itemId, title, description,
                        lineTotals);
            } else if (transactionLineId > 0) {
                database.updateTranLine(dataStore, transactionId, transactionLineId, itemId, title, description, qty,
                        rate, amount, lineTotals);
            }
        }
        listener.onLineSaved(transactionId);

        dismiss();
    }

    protected void openItemSearch(int targetViewId) {
        // The picked item fills the fields through loadItem, the same path used after an item is
        // saved in the editor.
        ItemListFragment.showPicker(getFragmentManager(), getString(R.string.choose_item_hdr), new ItemListFragment.ItemPickListener() {
            @Override
            public void onItemPicked(long itemId) {
                loadItem(itemId);
            }
        });
    }

    @Override
    public void onItemSelected(int targetViewId, long itemId, String name, String description, String price,
                               String taxrate) {
        // Only handle selections made for the title field.
        if (targetViewId == titleInput.getId()) {
            titleInput.setText(name);
            titleInput.setTag(R.id.tag_id, itemId);
            descriptionInput.setText(description);

            // Price and tax rate are reformatted as numbers. Text that is not numeric makes
            // Double.valueOf throw NumberFormatException. Unlike loadItem, this path does not set
            // the name tag.
            price = AppUtils.isNotBlank(price) ? AppUtils.formatNumber(Double.valueOf(price)) : "";
            taxrate = AppUtils.isNotBlank(taxrate) ? AppUtils.formatNumber(Double.valueOf(taxrate)) : "";

            rateInput.setText(price);
            taxInput.setText(taxrate);
            setTaxVisible(AppUtils.isNotBlank(taxrate));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A retained instance keeps the fields that showLineEdit set across a configuration change
        // such as rotation.
        super.onActivityCreated(savedInstanceState);
        // Allow recreation of currently saved values when temporarily detached,
        // eg on rotation of screen.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement LineEditListener, or this cast throws
        // ClassCastException.
        listener = (LineEditListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (transactionId == 0) { // ADD NEW ONLY

            if (!isDefaultSetting(getActivity())) {
                // When this returns true, the add is abandoned before any view exists. The
                // listener is told, and the dialog is dismissed.
                if (database.savePromptFlagIfNeeded(null)) {
                    listener.onAddCancelled();
                    dismiss();
                    return;
                }
            }

            String itemCode = dataStore.getDefaultLineItem(transactionType);
            // A code that parses to a positive long is treated as an item id and looked up. Any
            // exception during the lookup is swallowed and leaves no preselection.
            if (AppUtils.parseLongSafe(itemCode) > 0) {
                try {
                    long itemId = Long.valueOf(itemCode);
                    Cursor c = database.queryItem(itemId);
                    if (c.moveToFirst()) {
                        selectedItemId = itemId;
                        selectedItemName = AccountingDatabase.getString(c, "i_name");
                    }
                    c.close();
                } catch (Exception e) {
                }
            } else {
                // treat as text for lookup
                selectedItemName = AppUtils.trimOrEmpty(itemCode);
            }
        }

        // Values restored from the saved state replace those set by showLineEdit. The keys match
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            lineTotals = (LineItem) savedInstanceState.getSerializable("lineTotals");
            transactionId = savedInstanceState.getLong("transactionId");
            transactionLineId = savedInstanceState.getLong("transactionLineId");
            transactionType = savedInstanceState.getString("transactionType");
            projectId = savedInstanceState.getLong("projectId");
            taxType = savedInstanceState.getInt("tranTaxType");
            discountType = savedInstanceState.getString("discountType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.billing_fragment_invoice_edit, null);

        titleInput = (AutoCompleteTextView) v.findViewById(R.id.line_title);
        descriptionInput = (EditText) v.findViewById(R.id.line_description);
        amountView = (TextView) v.findViewById(R.id.line_amount);
        subtotalView = (TextView) v.findViewById(R.id.line_subtotal);
        rateInput = (EditText) v.findViewById(R.id.line_rate);
        qtyInput = (EditText) v.findViewById(R.id.line_qty);
        taxInput = (EditText) v.findViewById(R.id.line_tax);
        taxBlock = v.findViewById(R.id.block_tax);
        discountBlock = v.findViewById(R.id.block_discount);
        Button save = (Button) v.findViewById(R.id.btn_save);
        editButton = (ImageButton) v.findViewById(R.id.btn_edit);

        // Starting tags of 0d give save a value to read even before any recalculation.
        subtotalView.setTag(0d);
        amountView.setTag(0d);

        rateInput.addTextChangedListener(textWatcher);
        qtyInput.addTextChangedListener(textWatcher);
        taxInput.addTextChangedListener(textWatcher);

        taxableToggle = (ToggleButton) v.findViewById(R.id.line_taxable);
        // Click listeners, unlike checked-change listeners, do not fire when the toggles are set
        // in code. Each click recalculates and then moves focus to the related input.
        taxableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recalculate();
                taxInput.requestFocus();
            }
        });

        discountInput = (EditText) v.findViewById(R.id.line_discount);
        discountInput.addTextChangedListener(textWatcher);
        discountPctToggle = (ToggleButton) v.findViewById(R.id.line_discount_ispct);
        discountPctToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recalculate();
                discountInput.requestFocus();
            }
        });

        Context styledCtx = getActivity().getActionBar().getThemedContext();

        // The seed is the default item's id as text when it was found, otherwise the default name.
        ItemAutoCompleter.bindItemAutoComplete(database, dataStore, styledCtx, null, selectedItemId != null ? "" + selectedItemId
                : selectedItemName, titleInput, rateInput, descriptionInput, taxInput, editButton);

        optionsButton = v.findViewById(R.id.line_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), v);
                Menu menu = popup.getMenu();
                popup.getMenuInflater().inflate(R.menu.transaction_line_options, menu);

                final MenuItem taxItem = menu.findItem(R.id.menu_use_tax);
                final MenuItem discountItem = menu.findItem(R.id.menu_use_discount);
                final MenuItem chooseItem = menu.findItem(R.id.menu_get_prices);

                final Long itemId = (Long) titleInput.getTag(R.id.tag_id);

                // Each option appears only when it can act: tax or discount when that block is
                // hidden, and price history when an item is linked.
                taxItem.setVisible(taxBlock.getVisibility() == View.GONE);
                discountItem.setVisible(discountBlock.getVisibility() == View.GONE);
                chooseItem.setVisible(itemId != null && itemId > 0);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.menu_use_tax) {
                            database.setTaxable(dataStore, transactionType, transactionId, transactionLineId);
                            // Setting taxType to 2 (above 1) keeps setTaxVisible from hiding the
                            // tax block again on the next recalculation.
                            taxType = 2;
                            taxBlock.setVisibility(View.VISIBLE);
                        }

                        if (item.getItemId() == R.id.menu_use_discount) {
                            database.resetDiscountType(dataStore, transactionId);
                            // "3" makes updateDiscountVisibility keep the discount block visible
                            // on later recalculations.
                            discountType = "3";
                            discountBlock.setVisibility(View.VISIBLE);
                        }

                        if (item.getItemId() == R.id.menu_get_prices) {
                            PriceHistoryDialog.showHistory(getFragmentManager(), itemId,
                                    new PriceHistoryDialog.PriceSelectListener() {

                                        @Override
                                        public void onPriceSelected(String price) {
                                            rateInput.setText(price);
                                        }
                                    });
                        }
                        // Returns false for every menu item.
                        return false;
                    }
                });

                popup.show();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title, description, rate;
                title = titleInput.getText().toString();
                description = descriptionInput.getText().toString();
                rate = rateInput.getText().toString();
                Long itemId = (Long) titleInput.getTag(R.id.tag_id);
                // A linked item opens in the editor. Otherwise a new item is proposed from the
                // current title, description and rate, with id 0. The editor reports back through
                // onItemSaved or onItemDeleted.
                if (itemId != null && itemId > 0) {
                    // edit item when selected
                    ItemEditDialog.showEditor(getFragmentManager(), itemId, title, InvoiceLineEditDialog.this);
                } else {
                    // add mode
                    ItemEditDialog.showWithDetails(getFragmentManager(), 0l, title, description, rate,
                            InvoiceLineEditDialog.this);
                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemSearch(titleInput.getId());
            }
        });
        // For a new line the id is 0. When no row is found, the else branch fills defaults
        // instead.
        Cursor c = database.queryLine(transactionLineId);
        if (c.moveToFirst()) {

            // The line row also carries its transaction's tax and discount settings.
            taxType = AccountingDatabase.getInt(c, "tran_taxtype");
            taxInclusive = AccountingDatabase.getBoolean(c, "tran_taxinc");
            discountAppliedBeforeTax = AccountingDatabase.getBoolean(c, "tran_applydiscb4tax");
            discountType = AccountingDatabase.getString(c, "tran_disctype");

            String qty, rate, tax, amountDiscDollar, amountDiscPct;

            // formatAmount trims the numbers for editing, for example 2.0 becomes "2".
            qty = formatAmount(AccountingDatabase.getDouble(c, "tl_qty"));
            long itemId = AccountingDatabase.getLong(c, "tl_item");
            String itemName = AccountingDatabase.getString(c, "i_name");
            String title = AccountingDatabase.getString(c, "tl_title");
            String description = AccountingDatabase.getString(c, "tl_description");
            rate = formatAmount(AccountingDatabase.getDouble(c, "tl_rate"));
            tax = formatAmount(AccountingDatabase.getDouble(c, "tl_tax1rate"));

            amountDiscDollar = formatAmount(AccountingDatabase.getDouble(c, "tl_disc"));
            amountDiscPct = formatAmount(AccountingDatabase.getDouble(c, "tl_discrate"));

            double subtotal = AccountingDatabase.getDouble(c, "tl_grossamt");
            double amount = AccountingDatabase.getDouble(c, "tl_amount");
            boolean taxable = AccountingDatabase.getBoolean(c, "tl_taxable");
            taxableToggle.setChecked(taxable);

            boolean isPct = AccountingDatabase.getBoolean(c, "tl_discispct");
            // A single discount field holds either the percentage or the amount, as the stored
            // flag chooses.
            discountInput.setText(isPct ? amountDiscPct : amountDiscDollar);
            discountPctToggle.setChecked(isPct);
            if (itemId > 0) {
                titleInput.setTag(R.id.tag_id, itemId);
                titleInput.setTag(R.id.tag_name, itemName);
            }

            // These setText calls fire the text watcher. The stored amount and subtotal shown just
            // below are replaced by the final recalculate.
            titleInput.setText(title);
            descriptionInput.setText(description);
            qtyInput.setText(qty);
            rateInput.setText(rate);
            taxInput.setText(tax);
            amountView.setText(priceFormat.format(amount));
            subtotalView.setText(priceFormat.format(subtotal));

        } else {

            // A new line starts with the store's default tax rate. Settings come from the
            // transaction when it exists, and from store defaults when it does not, for example
            // when transactionId is 0.
            String taxRate = dataStore.getTaxRate(); // default when new
            taxInput.setText(taxRate);

            Cursor basic = database.queryTransactionDetail(transactionId);
            if (basic.moveToFirst()) {
                taxType = AccountingDatabase.getInt(basic, "tran_taxtype");
                taxInclusive = AccountingDatabase.getBoolean(basic, "tran_taxinc");
                boolean taxable = AccountingDatabase.getBoolean(basic, "tran_taxable");
                taxableToggle.setChecked(taxable);

                discountAppliedBeforeTax = AccountingDatabase.getBoolean(basic, "tran_applydiscb4tax");
                discountType = AccountingDatabase.getString(basic, "tran_disctype");
            } else {
                taxType = dataStore.getTaxType();
                // Without a transaction, the line starts taxable only when the default taxType is
                // above 1.
                taxableToggle.setChecked(taxType > 1);

                discountAppliedBeforeTax = dataStore.isApplyDiscountBeforeTax();
                discountType = dataStore.getDiscountType();
            }
            basic.close();
        }
        c.close();

        // Computes and shows the totals from the filled fields before the view is returned.
        recalculate();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        qtyInput.removeTextChangedListener(textWatcher);
        rateInput.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same keys that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putSerializable("lineTotals", lineTotals);
        outState.putLong("transactionId", transactionId);
        outState.putLong("transactionLineId", transactionLineId);
        outState.putString("transactionType", transactionType);
        outState.putLong("projectId", projectId);
        outState.putInt("tranTaxType", taxType);
        outState.putString("discountType", discountType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The edit title appears only when both ids are positive. A blank title field takes focus
        // so the user starts there.
        boolean isEdit = transactionId > 0 && transactionLineId > 0;
        Dialog dialog = getDialog();
        dialog.setTitle(isEdit ? R.string.title_edit_line_item : R.string.title_add_line_item);
        String title = titleInput.getText().toString();
        if (AppUtils.isBlank(title))
            titleInput.requestFocus();
    }

    @Override
    public void onItemDeleted(long itemId) {
        // Called after the linked item is deleted in the editor, so the line no longer refers to
        // it.
        clearItemFields(itemId);
    }

    @Override
    public void onItemSaved(long itemId) {
        // Reloads the saved item so the line shows its current name, description, rate and tax.
        loadItem(itemId);
    }

}
