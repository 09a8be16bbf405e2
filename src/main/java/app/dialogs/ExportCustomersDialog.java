/*
 * Exports every customer of the current company to a CSV file, with an optional Dropbox upload and
 * a flag for sharing by email. showExportDialog stores the listener and shows the fragment, and
 * onCreateDialog builds the form. The Export button writes the file, starts any upload, dismisses
 * the dialog and then hands the file and the email checkbox state to the listener. The listener is
 * kept only in a field, so the instance is retained across configuration changes.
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

import com.obtanor.atworkseries.fragment.backup.DropboxSetupFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.File;

/**
 * Dialog for exporting all customers into CSV format.
 *
 */
public class ExportCustomersDialog extends BaseFragment {

    private CustomersExportListener listener;

    public static void showExportDialog(androidx.fragment.app.FragmentManager fm,
                                        CustomersExportListener listener) {
        ExportCustomersDialog exportDialog = new ExportCustomersDialog();
        exportDialog.setListener(listener);
        exportDialog.show(fm, "dialog_export");
    }

    private void setListener(CustomersExportListener listener) {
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
        dialogTitle.setText(R.string.title_export_clients_message);

        final CheckBox dropboxCb = (CheckBox) view.findViewById(R.id.export_to_dropbox);

        // When an account is linked, the Dropbox box is shown checked and locked, so every export
        // uploads. Otherwise it is hidden and unchecked, so no export uploads.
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

                // The CSV is written synchronously inside the click handler, before any upload or
                // callback, using the company loaded in onCreate.
                File file = database.exportCustomersCsv(dataStore);

                boolean sendEmail = emailCb.isChecked();

                if(dropboxCb.isChecked()){
                    // The upload continues in the background after dismiss and reports through a
                    // notification, not through this dialog.
                    uploadToDropbox(file, getString(R.string.export_msg_success_export_customers_dropbox));
                }

                dismiss();

                // share carries the email checkbox state, and the listener decides what to do with
                // it.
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
        // Keeps the soft keyboard from opening when the dialog appears.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        return dialog;
    }

    public interface CustomersExportListener {
        void onExport(File file, boolean share);
    }
}
