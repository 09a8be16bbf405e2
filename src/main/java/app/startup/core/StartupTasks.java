package app.startup.core;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import com.kobakei.ratethisapp.RateThisApp;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.Startup;

/**
 * The work a home screen does when it starts: the app rating prompt and the purchase restore
 * service.
 */
public class StartupTasks {

    /**
     * Sets up the rating prompt (7 days, 10 launches) and counts this launch.
     */
    public static void init(Activity activity) {
        RateThisApp.Config opts = new RateThisApp.Config(7, 10);
        opts.setMessage(R.string.msg_app_rating_request);
        opts.setCancelable(false);
        RateThisApp.init(opts);
        RateThisApp.onCreate(activity);
    }

    /**
     * Shows the rating prompt when due and syncs the stored licence with the purchases.
     */
    public static void check(Activity activity) {
        RateThisApp.showRateDialogIfNeeded(new ContextThemeWrapper(activity, R.style.AlertDialog_Light));
        activity.startService(new Intent(activity, Startup.class));
    }
}
