/*
 * Shows the Dropbox setup pane in a single-pane activity with an up arrow. The setup string is
 * used as the title on both the action bar and the activity.
 */
package com.obtanor.atworkseries.ui;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.backup.DropboxSetupFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;

public class DropboxSetup extends SimpleSinglePaneActivity {
    @Override
    protected Fragment createPaneFragment() {
        return new DropboxSetupFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tag is assigned before super.onCreate, so it is already set when the base class's
        // creation runs.
        currentTag = "dropbox setup";
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.title_dropbox_setup);
        setTitle(R.string.title_dropbox_setup);
        ab.setDisplayHomeAsUpEnabled(true);
    }
}
