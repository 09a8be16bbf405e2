/*
 * Opens an invoice or estimate for editing inside an InvoiceFragment, creating the row first when
 * launched with a customer id and no transaction id. onCreate reads the "tid", "ttype" and
 * "customerid" extras, may send the user up and finish before any layout is shown, checks that a
 * given transaction exists, then titles the action bar from the stored type. Line-edit dialog
 * callbacks arrive at the activity and are passed straight on to the hosted fragment.
 */
package com.obtanor.atworkseries.billing.ui;

import android.database.Cursor;
import android.os.Bundle;

import app.data.AccountingDatabase;
import com.obtanor.atworkseries.billing.dialogs.InvoiceFragment;
import com.obtanor.atworkseries.fragment.InvoiceLineEditDialog;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.IntentNavigator;

public class TransactionActivity extends BaseActivity implements InvoiceLineEditDialog.LineEditListener {

    private long transactionId;
    private String transactionType = "invoice";
    private InvoiceFragment salesFragment;

    private String getRecordTypeLabel(String recType) {
        if ("invoice".equals(recType)) return getString(R.string.data_recordtype_invoice);
        if ("estimate".equals(recType)) return getString(R.string.data_recordtype_estimate);
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getLongExtra gives 0 when the extra is absent, and 0 means a new transaction throughout
        // onCreate.
        transactionId = getIntent().getLongExtra("tid", 0);
        transactionType = getIntent().getStringExtra("ttype");
        long customerId = getIntent().getLongExtra("customerid", 0);
        currentTag = transactionType;

        super.onCreate(savedInstanceState);

        // These checks apply only to a new transaction; && stops at the first false, so
        // savePromptFlagIfNeeded is called only when no license is stored.
        if (transactionId == 0 && !checkLicenseStored(this) &&
                database.savePromptFlagIfNeeded(null)) {
            IntentNavigator.openUp(this);
            finish();
        } else {
            //make sure the transaction exists.
            if (transactionId > 0) {
                Cursor tran = database.queryTransactionDetail(transactionId);
                boolean found = tran.moveToFirst();
                tran.close();
                if (!found) {
                    //transaction doesn't exist
                    showMessage(getString(R.string.msg_record_cannot_be_found));
                    finish();
                    return;
                }
            }

            //process any extras that came with the intent.
            if (customerId > 0 && transactionId == 0) {
                //create a new transaction
                transactionId = database.insertTransaction(store, transactionType, customerId);
                // Writing the new id back into the intent means later reads of the "tid" extra see
                // the created row instead of 0.
                getIntent().putExtra("tid", transactionId);
            }

            // Falls back to the invoice label when there is no row to read; getRecordTypeLabel
            // gives an empty label for any type other than invoice or estimate, so the title is
            // then formatted with a blank type.
            String typeLabel = getString(R.string.data_recordtype_invoice);
            //fetch info for the transaction being displayed.

            if (transactionId > 0) {
                Cursor tran = database.queryTransactionDetail(transactionId);
                if (tran.moveToFirst()) {
                    transactionType = AccountingDatabase.getString(tran, "tran_type");
                    typeLabel = getRecordTypeLabel(transactionType);
                }
                tran.close();
            }

            //set the title based on if it's a new or edit operation.
            getActionBar().setTitle(transactionId > 0 ? getString(R.string.edit_button_text, typeLabel) :
                    getString(R.string.new_button_text, typeLabel));

            setContentView(R.layout.activity_transaction);

            // On a fresh start the fragment is created and added under the tag "sales_fragment";
            // after recreation the fragment manager has restored it, so it is looked up by that
            // tag instead of being added a second time.
            if (savedInstanceState == null) {
                salesFragment = InvoiceFragment.newInstance(getSupportFragmentManager(),
                        transactionId, transactionType,
                        new InvoiceFragment.InvoiceChangeListener() {
                            @Override
                            public void onChanged() {

                            }

                            @Override
                            public void onCancelled() {
                                IntentNavigator.openUp(TransactionActivity.this);
                            }
                        });

                getSupportFragmentManager().beginTransaction().add(R.id.fragment_transaction, salesFragment, "sales_fragment").commit();
            } else {
                salesFragment = (InvoiceFragment) getSupportFragmentManager().findFragmentByTag(
                        "sales_fragment");
            }
        }
    }

    /**
     * Forwards the line-edit dialog's results to the hosted invoice fragment.
     */
    @Override
    public void onAddCancelled() {
        salesFragment.onAddCancelled();
    }

    @Override
    public void onLineSaved(long itemId) {
        salesFragment.onLineSaved(itemId);
    }
}
