/*
 * Builds a home-menu dialog of eleven fixed labels and, on a tap, starts the matching screen.
 * Plain activities open through openScreen, the three balance and payment reports through
 * openBillingReport with a filter scoped to the company id, and the other entries through
 * BillingNavigator, IntentNavigator or AppUtils.openReport. The activity and company given to the
 * constructor are kept for every later call. The tapped position is the only link between the
 * label array and the switch, so both must be edited together.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.billing.report.ReportScreen;
import com.obtanor.atworkseries.billing.report.ReportsHomeActivity;
import com.obtanor.atworkseries.billing.ui.BillingReportActivity;
import com.obtanor.atworkseries.data.Company;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.HelpActivity;
import com.obtanor.atworkseries.ui.MyFilesActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

/**
 * Navigation dialogs of an activity. onHomeSelected lists the screens that home has no other way
 * to reach and opens the chosen one.
 */
public class DialogHelper {

    /**
     * Used for string resources, the dialog builder and every startActivity call.
     */
    private final Activity activity;
    /**
     * Read only when one of the three billing reports is tapped; its id scopes the filter, so it
     * must be set by then or getId throws.
     */
    private final Company company;

    public DialogHelper(Activity activity, Company company, Integer dialogStyle, DialogInterface.OnDismissListener dismissListener) {
        this.activity = activity;
        this.company = company;
    }

    /**
     * Only shows the list; nothing opens until an entry is tapped, and cancelling the dialog opens
     * nothing.
     */
    public void onHomeSelected() {
        // Order of the entries matches the switch below.
        final String[] items = {
                activity.getString(R.string.title_reports),
                activity.getString(R.string.title_settings),
                activity.getString(R.string.title_my_backups),
                activity.getString(R.string.title_my_files),
                activity.getString(R.string.title_help),
                activity.getString(R.string.invoice_edit_title_payments_due),
                activity.getString(R.string.invoice_edit_title_all_uncollected),
                activity.getString(R.string.title_payments_received),
                activity.getString(R.string.rpt_sales_by_year_hdr),
                activity.getString(R.string.rpt_customer_aging_hdr),
                activity.getString(R.string.rpt_sales_journal_hdr)
        };

        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
        builder.setTitle(R.string.app_name);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position of the tapped label in items, e.g. tapping the sixth label
                // gives 5 and opens the balance-due report.
                switch (which) {
                    case 0:
                        openScreen(ReportsHomeActivity.class);
                        break;
                    case 1:
                        BillingNavigator.openBillingOptions(activity);
                        break;
                    case 2:
                        IntentNavigator.openMyBackups(activity);
                        break;
                    case 3:
                        openScreen(MyFilesActivity.class);
                        break;
                    case 4:
                        openScreen(HelpActivity.class);
                        break;
                    case 5:
                        // Balance due and all uncollected use the same unpaid-invoice filter and
                        // differ only in report type; items[which] passes the label the user saw
                        // as the report title.
                        openBillingReport(BillingReportActivity.ReportType.BALANCE_DUE, ReportFilter.createUnpaidInvoiceFilter(company.getId()),
                                items[which]);
                        break;
                    case 6:
                        openBillingReport(BillingReportActivity.ReportType.UNCOLLECTED, ReportFilter.createUnpaidInvoiceFilter(company.getId()),
                                items[which]);
                        break;
                    case 7:
                        // Payments received takes the default filter instead of the unpaid-invoice
                        // one, so the report is not limited to open invoices.
                        openBillingReport(BillingReportActivity.ReportType.PAYMENTS, ReportFilter.createDefaultFilter(company.getId()),
                                items[which]);
                        break;
                    case 8:
                        // The three summary reports go through AppUtils.openReport with a null
                        // third argument instead of building an intent here.
                        AppUtils.openReport(activity, ReportScreen.SALES_BY_YEAR, null);
                        break;
                    case 9:
                        AppUtils.openReport(activity, ReportScreen.CUSTOMER_AGING, null);
                        break;
                    case 10:
                        AppUtils.openReport(activity, ReportScreen.SALES_JOURNAL, null);
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if the screen is already in the task, the activities
     * above it are closed and it comes back to the top instead of a second copy being stacked.
     */
    private void openScreen(Class<? extends Activity> screen) {
        Intent intent = new Intent(activity, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Passes three extras: the filter as JSON text under "reportfilter", the title under "title"
     * and the ReportType enum, sent as a Serializable, under "reporttype". These keys must match
     * what BillingReportActivity reads, so renaming one breaks the hand-off.
     */
    private void openBillingReport(BillingReportActivity.ReportType reportType, ReportFilter filter, String title) {
        Intent intent = new Intent(activity, BillingReportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("reportfilter", filter.toJson());
        intent.putExtra("title", title);
        intent.putExtra("reporttype", reportType);
        activity.startActivity(intent);
    }
}
