package app.dialogs;

import android.app.Activity;

import com.obtanor.atworkseries.invoice.R;

import de.mrapp.android.dialog.h_2;

/**
 * Returns the builder unbuilt, titled "Confirm", so callers can finish configuring and show it.
 */
public class ConfirmDialogBuilder {
    public static h_2.a_2 createConfirmDialog(Activity activity) {

        return new h_2.a_2(activity)
                .U("Confirm")
                .u0(R.string.cancel, null);

    }

}
