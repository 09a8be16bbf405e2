package com.obtanor.atworkseries.ui.itemlookup;

import android.text.Editable;
import android.text.TextWatcher;

import app.data.AccountingDatabase;

/**
 * Saves the text of a tax rate field as a company pref after every edit.
 */
public class TaxRateWatcher implements TextWatcher {

    private final long companyId;
    private final String prefKey;

    public TaxRateWatcher(long companyId, String prefKey) {
        this.companyId = companyId;
        this.prefKey = prefKey;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    public void afterTextChanged(Editable editable) {
        AccountingDatabase.getInstance().savePref(companyId, prefKey, editable.toString());
    }
}
