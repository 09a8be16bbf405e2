/*
 * Lists local backups in a single pane, with an up arrow and no home icon. Creation first requires
 * a network connection and shows an alert and stops if there is none. Otherwise, when Dropbox is
 * not linked, it opens Dropbox setup with request code 1.
 */
package com.obtanor.atworkseries.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.backup.LocalBackupListFragment;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

public class MyBackupsActivity extends SimpleSinglePaneActivity {
    /**
     * Set only in createPaneFragment; when it is null, onActivityResult looks the pane up by its
     * tag instead.
     */
    private LocalBackupListFragment backupsFragment;

    @Override
    protected Fragment createPaneFragment() {
        backupsFragment = new LocalBackupListFragment();
        return backupsFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result, including the Dropbox setup started with request code 1, refreshes
        // the backup list. After recreation the pane is found again by its tag.
        super.onActivityResult(requestCode, resultCode, data);
        if (backupsFragment == null) {
            backupsFragment = (LocalBackupListFragment) getSupportFragmentManager().findFragmentByTag("single_pane");
        }
        if (backupsFragment != null) {
            backupsFragment.refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "my backups";
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.title_my_backups);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(false);

        if (!AppUtils.isNetworkConnected(this)) {
            String message = getString(R.string.msg_internet_connection_is_required);
            showAlert(this, message, true);
            // Returning here skips the Dropbox link check, so setup is never opened while offline.
            return;
        }

        if (!isDropboxLinked()) {
            IntentNavigator.openDropboxSetup(this, 1);
        }
    }
}
