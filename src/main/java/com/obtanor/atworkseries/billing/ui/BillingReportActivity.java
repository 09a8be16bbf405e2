/*
 * Hosts one report pane chosen by the "reporttype" intent extra: one of the two due-balance
 * filters, the payments report or the sales register. onCreate reads the type, title and filter
 * from the intent before the base class runs, and createPaneFragment maps the type to a fragment.
 * Only the sales register gets arguments, built from the intent's extras plus a title flag, the
 * filter and the type.
 */
package com.obtanor.atworkseries.billing.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.billing.dialogs.PaymentsReportFragment;
import com.obtanor.atworkseries.billing.dialogs.SalesRegisterFragment;
import com.obtanor.atworkseries.fragment.report.TotalDueFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;
import com.obtanor.atworkseries.utils.AppUtils;

public class BillingReportActivity extends SimpleSinglePaneActivity {

    public enum ReportType {
        BALANCE_DUE,
        UNCOLLECTED,
        SALES_REGISTER,
        PAYMENTS
    }

    private ReportType reportType;
    private String title;
    private String reportFilter;

    @Override
    protected Fragment createPaneFragment() {
        // Stays null if the type matches none of the four checks.
        Fragment fragment = null;

        if (reportType == ReportType.UNCOLLECTED) {
            fragment = TotalDueFragment.newInstance(TotalDueFragment.DueFilter.ALL_UNCOLLECTED);
        }
        if (reportType == ReportType.BALANCE_DUE) {
            fragment = TotalDueFragment.newInstance(TotalDueFragment.DueFilter.BALANCE_DUE);
        }
        if (reportType == ReportType.PAYMENTS) {
            fragment = new PaymentsReportFragment();
        }

        if (reportType == ReportType.SALES_REGISTER) {
            fragment = new SalesRegisterFragment();

            // set filter
            Intent intent = getIntent();
            Bundle bundle = BaseActivity.bundleFromIntent(intent);
            // show_title is true only when a non-blank title was passed.
            boolean showTitle = AppUtils.isNotBlank(this.title);
            bundle.putBoolean("show_title", showTitle);
            bundle.putString("reportfilter", reportFilter);
            bundle.putSerializable("reporttype", ReportType.SALES_REGISTER);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Fields are set before super.onCreate so they are ready if the base class builds the pane
        // while it runs.
        Intent intent = getIntent();
        if (intent != null) {
            ReportType reportType = (ReportType) intent.getSerializableExtra("reporttype");
            this.reportType = reportType;
            title = intent.getStringExtra("title");
            reportFilter = intent.getStringExtra("reportfilter");
        }

        // Finishes right after super.onCreate when there is no intent or no report type.
        if (reportType == null) {
            super.onCreate(saved);
            finish();
            return;
        }

        super.onCreate(saved);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

}
