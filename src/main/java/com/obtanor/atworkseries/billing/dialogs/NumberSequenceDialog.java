/*
 * Edits the prefix and the next number for invoices, estimates and payments. Each stored counter
 * is one below the number shown, so onCreateView displays the stored value plus one and
 * savePrefixes stores the entry minus one; blanks pass through unchanged in both directions. Reset
 * asks for confirmation through ConfirmDialog and then refills only the prefix fields with the app
 * defaults. Nothing is written until Save is pressed.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

public class NumberSequenceDialog extends BaseFragment {

    /**
     * Set by showDialog and kept only in the retained instance, then applied as the dialog title.
     */
    private String title;

    private EditText prefixInvoice;
    private EditText prefixEstimate;
    private EditText prefixPayment;

    private EditText nextInvoiceNo;
    private EditText nextEstimateNo;
    private EditText nextPaymentNo;


    public static void showDialog(FragmentManager ft, String title) {

        NumberSequenceDialog dialog = new NumberSequenceDialog();
        dialog.title = title;

        dialog.show(ft, "edit_form");
    }

    /**
     * On yes the prefix fields are refilled with defaults; on no nothing changes.
     */
    protected void confirmReset() {

        ConfirmDialog.showConfirm(getFragmentManager(),
                getString(R.string.msg_reset_prefix_confirmation),
                new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        loadPrefixes();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Only the three prefix fields change. The next numbers and the stored prefs stay as they are
     * until savePrefixes runs.
     */
    protected void loadPrefixes() {

        // Reset to the default prefixes
        String invoicePrefix = AppUtils.getRecordTypePrefix(getActivity(), "invoice");
        String estimatePrefix = AppUtils.getRecordTypePrefix(getActivity(), "estimate");
        String paymentPrefix = AppUtils.getRecordTypePrefix(getActivity(), "payment");

        prefixInvoice.setText(invoicePrefix);
        prefixEstimate.setText(estimatePrefix);
        prefixPayment.setText(paymentPrefix);
    }

    /**
     * For example, entering 101 as the next invoice number stores "100", and a blank entry stores
     * an empty string. Text that is not an integer makes Integer.valueOf throw
     * NumberFormatException before any pref is written.
     */
    protected void savePrefixes() {

        String invoicePrefix = prefixInvoice.getText().toString();
        String estimatePrefix = prefixEstimate.getText().toString();
        String paymentPrefix = prefixPayment.getText().toString();

        String invoiceNo = nextInvoiceNo.getText().toString();
        String estimateNo = nextEstimateNo.getText().toString();
        String paymentNo = nextPaymentNo.getText().toString();

        // The stored value is one less than the displayed next number
        if (AppUtils.isNotBlank(invoiceNo)) {
            invoiceNo = Integer.valueOf(invoiceNo) - 1 + "";
        }

        if (AppUtils.isNotBlank(estimateNo)) {
            estimateNo = Integer.valueOf(estimateNo) - 1 + "";
        }

        if (AppUtils.isNotBlank(paymentNo)) {
            paymentNo = Integer.valueOf(paymentNo) - 1 + "";
        }

        // All six prefs are written on every save, blanks included.
        database.savePref(dataStore.getId(), "nni", invoiceNo);
        database.savePref(dataStore.getId(), "nne", estimateNo);
        database.savePref(dataStore.getId(), "nnp", paymentNo);

        database.savePref(dataStore.getId(), "npi", invoicePrefix);
        database.savePref(dataStore.getId(), "npe", estimatePrefix);
        database.savePref(dataStore.getId(), "npp", paymentPrefix);

        dismiss();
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
        View view = inflater.inflate(R.layout.billing_fragment_form_numbers, null);

        getDialog().setTitle(title);

        prefixInvoice = (EditText) view.findViewById(R.id.prefix_invoice);
        prefixEstimate = (EditText) view.findViewById(R.id.prefix_estimate);
        prefixPayment = (EditText) view.findViewById(R.id.prefix_payment);

        nextInvoiceNo = (EditText) view.findViewById(R.id.nextno_invoice);
        nextEstimateNo = (EditText) view.findViewById(R.id.nextno_estimate);
        nextPaymentNo = (EditText) view.findViewById(R.id.nextno_payment);

        // Prefixes are shown exactly as stored.
        String invoicePrefix = dataStore.getPref("npi");
        String estimatePrefix = dataStore.getPref("npe");
        String paymentPrefix = dataStore.getPref("npp");

        String invoiceNo = dataStore.getPref("nni");
        String estimateNo = dataStore.getPref("nne");
        String paymentNo = dataStore.getPref("nnp");

        prefixInvoice.setText(invoicePrefix);
        prefixEstimate.setText(estimatePrefix);
        prefixPayment.setText(paymentPrefix);

        // Show the next number of each record type
        if (AppUtils.isNotBlank(invoiceNo)) {
            // A stored 100 displays as 101, and a blank stays blank.
            invoiceNo = Integer.valueOf(invoiceNo) + 1 + "";
        }

        if (AppUtils.isNotBlank(estimateNo)) {
            estimateNo = Integer.valueOf(estimateNo) + 1 + "";
        }

        if (AppUtils.isNotBlank(paymentNo)) {
            paymentNo = Integer.valueOf(paymentNo) + 1 + "";
        }

        nextInvoiceNo.setText(invoiceNo);
        nextEstimateNo.setText(estimateNo);
        nextPaymentNo.setText(paymentNo);

        Button saveButton = (Button) view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                savePrefixes();
                dismiss();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button resetButton = (Button) view.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset only refills the fields after the user confirms.
                confirmReset();
            }
        });

        return view;
    }
}
