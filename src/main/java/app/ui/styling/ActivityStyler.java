/*
 * Static helpers that colour an activity's status bar, switch its status bar icons to dark, and
 * tint every icon of a menu; none of them keeps state.
 */
package app.ui.styling;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the system status bar and menu icons of an activity.
 */
public class ActivityStyler {

    public static void setStatusBarColor(Activity activity, int colorRes) {
        // Window.setStatusBarColor exists from API 21; older devices keep the theme's bar. The
        // colour shows only once the translucent flag is cleared and the window draws the system
        // bar background itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }

    /**
     * Dark status bar icons, for a light status bar colour.
     */
    public static void setLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // OR-ing in the flag keeps the visibility flags already set on the decor view.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the colour filter does not
                // spread to other users of the same image resource.
                icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
