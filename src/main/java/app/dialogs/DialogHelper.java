package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.billing.navigation.BillingNavigator;
import com.obtanor.atworkseries.billing.report.ReportsHomeActivity;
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

    private final Activity activity;

    public DialogHelper(Activity activity, Company company, Integer dialogStyle, DialogInterface.OnDismissListener dismissListener) {
        this.activity = activity;
    }

    public void onHomeSelected() {
        // Order of the entries matches the switch below.
        String[] items = {
                activity.getString(R.string.title_reports),
                activity.getString(R.string.title_settings),
                activity.getString(R.string.title_my_backups),
                activity.getString(R.string.title_my_files),
                activity.getString(R.string.title_help)
        };

        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
        builder.setTitle(R.string.app_name);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
                }
            }
        });
        builder.create().show();
    }

    private void openScreen(Class<? extends Activity> screen) {
        Intent intent = new Intent(activity, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
