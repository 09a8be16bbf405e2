/*
 * Builds explicit intents for billing screens and starts them from the calling activity. Each
 * helper sets FLAG_ACTIVITY_CLEAR_TOP, so if the target screen is already in the task it is
 * brought forward and the activities above it are removed. Arguments go in as string-keyed extras
 * that the target screens read back.
 */
package com.obtanor.atworkseries.billing.navigation;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.obtanor.atworkseries.billing.CustomerViewActivity;
import com.obtanor.atworkseries.billing.dialogs.PrintTemplateFragment;
import com.obtanor.atworkseries.billing.ui.BillingOptionsActivity;
import com.obtanor.atworkseries.billing.ui.BillingReportActivity;
import com.obtanor.atworkseries.billing.ui.PrintTemplateActivity;
import com.obtanor.atworkseries.billing.ui.TransactionActivity;

public class BillingNavigator {

    public static void openBillingOptions(Activity activity) {
        Intent intent = new Intent(activity, BillingOptionsActivity.class);
        // On a fresh intent, addFlags and the setFlags used by other helpers have the same effect,
        // because there are no earlier flags to keep.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openCustomerView(Activity activity, long customerId) {
        Intent intent;
        intent = new Intent(activity, CustomerViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same id is stored under both "id" and "cid", so the customer screen can read it from
        // either key.
        intent.putExtra("id", customerId);
        intent.putExtra("cid", customerId);
        activity.startActivity(intent);
    }

    public static void openPrintTemplate(Activity activity, long transactionId, String transactionType) {
        Intent intent;
        intent = new Intent(activity, PrintTemplateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The keys come from PrintTemplateFragment's constants, so their names stay in step with
        // the code that reads them.
        intent.putExtra(PrintTemplateFragment.ARG_TRANSACTION_ID, transactionId);
        intent.putExtra(PrintTemplateFragment.ARG_TRANSACTION_TYPE, transactionType);
        activity.startActivity(intent);
    }

    public static void openSalesRegister(FragmentActivity activity, String filter, String title) {
        Intent intent = new Intent(activity, BillingReportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The filter is a JSON string; ReportRouterActivity passes the result of
        // ReportFilter.toJson here.
        intent.putExtra("reportfilter", filter);
        intent.putExtra("title", title);
        // The enum value picks the sales-register variant of BillingReportActivity's ReportType.
        intent.putExtra("reporttype", BillingReportActivity.ReportType.SALES_REGISTER);
        activity.startActivity(intent);
    }

    public static void openTransaction(Activity activity, Long Id) {
        Intent intent;
        intent = new Intent(activity, TransactionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Id is a boxed Long, so Java overload resolution picks putExtra(String, Serializable) and
        // not the long overload.
        intent.putExtra("tid", Id);
        activity.startActivity(intent);
    }

    public static void openTransactionByType(Activity activity, String type, long customerId) {
        Intent intent;
        intent = new Intent(activity, TransactionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Unlike openTransaction, this sends a type under "ttype" and a customer under
        // "customerid" instead of a transaction id under "tid".
        intent.putExtra("ttype", type);
        intent.putExtra("customerid", customerId);
        activity.startActivity(intent);
    }

}
