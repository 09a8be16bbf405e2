/*
 * Returns a MaterialDialog builder preset with a Confirm title and a Cancel button that only
 * closes. Callers add the message and the positive action.
 */
package app.dialogs;

import android.app.Activity;

import com.obtanor.atworkseries.invoice.R;

import de.mrapp.android.dialog.MaterialDialog;

public class ConfirmDialogBuilder {
    public static MaterialDialog.Builder createConfirmDialog(Activity activity) {

        return new MaterialDialog.Builder(activity)
                .setTitle("Confirm")
                .setNegativeButton(R.string.cancel, null);

    }

}
