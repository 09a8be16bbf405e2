/*
 * Gathers what report code needs from a fragment: its activity and view, the shared database
 * instance, the current company, and a currency format built from both. The view is read when the
 * object is constructed, so build it after the fragment's view exists or view will be null.
 */
package com.obtanor.atworkseries.billing.report;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.fragment.BaseFragment;
import com.obtanor.atworkseries.utils.AppUtils;

import java.text.DecimalFormat;

import app.data.AccountingDatabase;

public class ReportContext {
    protected View view;
    protected FragmentActivity activity;
    protected AccountingDatabase database;

    protected Company dataStore;
    protected DecimalFormat amountFormat;

    public ReportContext(BaseFragment fragment) {
        activity = fragment.getActivity();
        view = fragment.getView();

        database = AccountingDatabase.getInstance();
        dataStore = database.getCurrentCompany();

        amountFormat = AppUtils.getCurrencyFormat(dataStore, database);
    }

}
