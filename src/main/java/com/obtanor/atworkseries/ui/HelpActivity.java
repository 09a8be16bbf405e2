/*
 * Shows the help pane, passing it the launching intent's extras as arguments. The action bar gets
 * the help title and the home icon.
 */
package com.obtanor.atworkseries.ui;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.HelpFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

public class HelpActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment createPaneFragment() {
        Fragment f = new HelpFragment();
        f.setArguments(BaseActivity.bundleFromIntent(getIntent()));
        return f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "help";
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        // getActionBar can return null, for example under a theme without an action bar, so the
        // bar is configured only when it exists.
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(R.string.title_help);
        }
    }
}
