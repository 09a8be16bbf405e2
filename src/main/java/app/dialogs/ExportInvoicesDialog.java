/*
 * Exports the invoices selected by a report filter to a file, with an optional Dropbox upload and
 * a flag for sharing by email. showExportDialog stores the filter and listener and shows the
 * fragment, and onCreateDialog builds the form. On Export the file is written first, then any
 * upload starts, the dialog is dismissed, and the listener receives the file and the email
 * checkbox state. The filter and listener live only in fields, so the instance is retained across
 * configuration changes.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.billing.report.ReportFilter;
import com.obtanor.atworkseries.fragment.backup.DropboxSetupFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.File;

/**
 * Dialog for exporting invoices.
 *
 */
public class ExportInvoicesDialog extends BaseFragment {

    /**
     * Passed unchanged to exportTransactions, so it decides which transactions go into the file.
     */
    private ReportFilter report;
    private InvoicesExportListener listener;

    public static void showExportDialog(androidx.fragment.app.FragmentManager fm,
                                        ReportFilter report,
                                        InvoicesExportListener listener) {
        ExportInvoicesDialog exportDialog = new ExportInvoicesDialog();
        exportDialog.setParams(report, listener);
        exportDialog.show(fm, "dialog_export");
    }

    private void setParams(ReportFilter report, InvoicesExportListener listener) {
        this.report = report;
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity());
        LayoutInflater activity = LayoutInflater.from(getActivity());
        View view = activity.inflate(R.layout.billing_fragment_export_dialog, null);
        final CheckBox emailCb = (CheckBox) view.findViewById(R.id.export_to_email);
        final TextView dialogTitle = (TextView) view.findViewById(R.id.export_title);
        dialogTitle.setText(R.string.title_export_invoices_message);

        final CheckBox dropboxCb = (CheckBox) view.findViewById(R.id.export_to_dropbox);

        // A linked account forces the upload by checking and locking the box. Without one the box
        // is hidden and unchecked, so nothing is uploaded.
        if(DropboxSetupFragment.isLinked(getActivity())) {
            dropboxCb.setChecked(true);
            dropboxCb.setEnabled(false);
            dropboxCb.setVisibility(View.VISIBLE);
        } else {
            dropboxCb.setChecked(false);
            dropboxCb.setEnabled(true);
            dropboxCb.setVisibility(View.GONE);
        }

        Button btnExport = (Button) view.findViewById(R.id.btn_export);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The file is built synchronously on the click, from the current company and the
                // stored filter, before anything else happens.
                File file = database.exportTransactions(dataStore, report);

                boolean sendEmail = emailCb.isChecked();

                if(dropboxCb.isChecked()){
                    // This only starts the background upload. Success or failure is reported later
                    // as a notification, after the dialog has closed.
                    uploadToDropbox(file, getString(R.string.export_msg_success_export_invoices_dropbox));
                }

                dismiss();

                // The listener is called after dismiss, with share set from the email checkbox.
                listener.onExport(file, sendEmail);
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        builder.setView(view);
        Dialog dialog = builder.create();
        // Keeps the soft keyboard hidden while the dialog is shown.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        return dialog;
    }

    public interface InvoicesExportListener {
        void onExport(File file, boolean share);
    }
}
