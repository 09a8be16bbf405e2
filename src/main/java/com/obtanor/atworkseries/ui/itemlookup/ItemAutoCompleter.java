/*
 * Links an AutoCompleteTextView to the company's item catalogue, so that picking a suggestion or
 * restoring a saved id fills the optional price, tax-rate and description fields. The chosen
 * item's id and name are kept as view tags. A TextWatcher checks the typed text against the tagged
 * name on every edit, drops the tags once they differ, saves either the id or the raw text as a
 * company preference, and updates the clear button.
 */
package com.obtanor.atworkseries.ui.itemlookup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;

import app.data.AccountingDatabase;
import app.db.adapter.SearchTitleAdapter;

import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;


public class ItemAutoCompleter {

    /**
     * Any of the three detail fields, prefKey and clearButton may be null and are then skipped;
     * initialValue is either a saved item id or free text.
     */
    public static void bindItemAutoComplete(
            AccountingDatabase accountingData,
            final Company company,
            final Context context,
            final String prefKey,
            String initialValue,
            final AutoCompleteTextView itemNameView,
            final EditText priceView,
            final EditText descriptionView,
            final EditText taxRateView,
            final ImageButton clearButton) {

        final Drawable drawableValid = context.getResources().getDrawable(R.drawable.ic_check_green);
        final Drawable drawableInvalid = context.getResources().getDrawable(R.drawable.ic_invalid_input);

        itemNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The adapter's rows are cursors over the suggestion query, so the clicked
                // position is read back as a Cursor on that row.
                Cursor suggested = (Cursor) itemNameView.getAdapter().getItem(position);

                Long itemId = AccountingDatabase.getLong(suggested, "_id");
                String name = AccountingDatabase.getString(suggested, "title");
                String price = AccountingDatabase.getString(suggested, "price");
                String taxRate = AccountingDatabase.getString(suggested, "taxrate");
                String description = AccountingDatabase.getString(suggested, "description");

                // Tags are set before setText because setText fires the watcher, which must
                // already find the matching id and name to keep them.
                itemNameView.setTag(R.id.tag_id, itemId);
                itemNameView.setTag(R.id.tag_name, name);
                itemNameView.setText(name);

                if (priceView != null) priceView.setText(price);
                if (taxRateView != null) taxRateView.setText(taxRate);
                if (descriptionView != null) descriptionView.setText(description);
            }
        });

        itemNameView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable editable) {
                // The id is null after an earlier mismatch cleared the tags, and 0 when the field
                // started from free text.
                Long id = (Long) itemNameView.getTag(R.id.tag_id);
                String trackedName = AppUtils.trimOrEmpty((String) itemNameView.getTag(R.id.tag_name));
                String typed = itemNameView.getText().toString();
                // Passed as the clear button's visibility when text is present; 0 is the value of
                // View.VISIBLE.
                int insetType = 0;

                // the text still matches the item picked from the suggestions
                boolean isExactMatch = id != null && id != 0L && typed.trim().equalsIgnoreCase(trackedName.trim());

                // Once the text diverges, e.g. "Widget" edited to "Widgets", the link is dropped,
                // so typing "Widget" again no longer counts as a match until a suggestion is
                // picked.
                if (!isExactMatch) {
                    itemNameView.setTag(R.id.tag_id, null);
                    itemNameView.setTag(R.id.tag_name, null);
                }

                if (prefKey != null) {
                    // A match saves the id as text, e.g. "42", which the positive-number branch
                    // below turns back into an item on the next bind.
                    String value = isExactMatch ? ("" + id) : typed;
                    accountingData.savePref(company.getId(), prefKey, value);
                }

                // Hidden when AppUtils.isNotBlank rejects the text; the icon shows whether the
                // text is bound to a catalogue item.
                if (clearButton != null) {
                    String trimmed = itemNameView.getText().toString();
                    clearButton.setVisibility(AppUtils.isNotBlank(trimmed) ? insetType : View.GONE);
                    clearButton.setImageDrawable(isExactMatch ? drawableValid : drawableInvalid);
                }
            }
        });

        // A saved value such as "42" loads item 42 from its i_-prefixed columns; anything
        // parseLongSafe doesn't turn into a positive number is shown as typed.
        if (AppUtils.parseLongSafe(initialValue) > 0) {
            Long itemId = Long.valueOf(initialValue);
            Cursor item = accountingData.queryItem(itemId);
            if (item.moveToFirst()) {
                String name = AccountingDatabase.getString(item, "i_name");
                String description = AccountingDatabase.getString(item, "i_description");
                String price = AccountingDatabase.getString(item, "i_retailprice");
                String taxRate = AccountingDatabase.getString(item, "i_taxrate");

                // Tags come first so the watcher's first pass sees an exact match and re-saves the
                // id.
                itemNameView.setTag(R.id.tag_id, itemId);
                itemNameView.setTag(R.id.tag_name, name);
                itemNameView.setText(name);

                if (priceView != null) priceView.setText(price);
                if (taxRateView != null) taxRateView.setText(taxRate);
                if (descriptionView != null) descriptionView.setText(description);
            }
            // Closed whether or not a row was found; with no row the view keeps its current text
            // and tags.
            item.close();
        } else {
            // Id 0 never counts as a match, so the setText below makes the watcher clear these
            // tags and save the text as typed.
            itemNameView.setTag(R.id.tag_name, "");
            itemNameView.setTag(R.id.tag_id, 0L);
            itemNameView.setText(initialValue);
        }

        // Threshold 1 starts suggestions after a single typed character.
        itemNameView.setAdapter(SearchTitleAdapter.create(context, company, accountingData));
        itemNameView.setThreshold(1);
    }

}
