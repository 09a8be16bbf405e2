/*
 * Shows a yes/no alert whose two buttons report back through a ConfirmListener. showConfirm sets
 * the message and listener directly on a new instance and shows it under a fixed tag. These are
 * plain fields, not arguments, so setRetainInstance keeps the same object across a configuration
 * change, and with it the listener and message.
 */
package com.obtanor.atworkseries.billing.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import app.dialogs.BaseFragment;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;

public class ConfirmDialog extends BaseFragment {

    private String message;

    private boolean showPositive;
    private boolean showNegative;
    private String positiveLabel;

    private ConfirmListener listener;

    /**
     * Callback for the two buttons: onConfirm runs for the positive button and onCancel for the
     * negative one.
     */
    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }

    public static void showConfirm(FragmentManager ft,
                                   String message,
                                   ConfirmListener listener) {

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.listener = listener;
        dialog.message = message;

        dialog.show(ft, "confirm_generate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both flags are set to true on every build, so both buttons always appear and the
        // positive one is labelled yes.
        positiveLabel = getString(R.string.yes);
        showPositive = true;
        showNegative = true;

        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity())
                .setMessage(message);

        if (showPositive) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onConfirm();
                }
            });
        }

        if (showNegative) {
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });
        }

        return builder.create();
    }
}
