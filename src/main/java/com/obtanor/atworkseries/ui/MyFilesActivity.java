/*
 * Shows the user's Dropbox files in a single pane built from the launching intent's extras, with
 * an up arrow. Creation requires a network connection and shows an alert and stops without one.
 * Otherwise it opens Dropbox setup with request code 1 when no account is linked.
 */
package com.obtanor.atworkseries.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.fragment.backup.MyFilesDropboxFragment;
import com.obtanor.atworkseries.invoice.BaseActivity;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.invoice.SimpleSinglePaneActivity;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

public class MyFilesActivity extends SimpleSinglePaneActivity {
    /**
     * Set in createPaneFragment; onActivityResult falls back to a tag lookup when this is still
     * null.
     */
    private MyFilesDropboxFragment filesFragment;

    @Override
    protected Fragment createPaneFragment() {
        filesFragment = new MyFilesDropboxFragment();
        filesFragment.setArguments(BaseActivity.bundleFromIntent(getIntent()));
        return filesFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returned result, including the one from Dropbox setup, reloads the file list.
        // After recreation the pane is found again by its tag.
        if (filesFragment == null) {
            filesFragment = (MyFilesDropboxFragment) getSupportFragmentManager().findFragmentByTag("single_pane");
        }
        filesFragment.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTag = "my files";
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.title_my_files);
        ab.setDisplayHomeAsUpEnabled(true);

        if (!AppUtils.isNetworkConnected(this)) {
            String message = getString(R.string.msg_internet_connection_is_required);
            showAlert(this, message, true);
            // Stopping here keeps Dropbox setup from being launched offline.
            return;
        }

        if (!isDropboxLinked()) {
            IntentNavigator.openDropboxSetup(this, 1);
        }
    }
}
