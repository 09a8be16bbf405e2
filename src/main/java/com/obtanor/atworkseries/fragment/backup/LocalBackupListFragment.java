/*
 * Local-device flavour of the backup list: it uses the remote folder "/db" and its own row layout.
 * The default name and overwrite flag live in shared preferences under two fixed keys. Backups
 * export the app's data store to a file for upload; a downloaded file is restored into the store,
 * after which the home screen opens. Starting a backup first needs both storage permissions
 * through EasyPermissions.
 */
package com.obtanor.atworkseries.fragment.backup;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.utils.AppUtils;
import com.obtanor.atworkseries.utils.IntentNavigator;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class LocalBackupListFragment extends BaseBackupListFragment implements EasyPermissions.PermissionCallbacks {

    @Override
    protected boolean isOverwriteEnabled() {
        // Off unless the name dialog stored a value under this key.
        return preferences.getBoolean("A7F50F759F2B77A995966B3801A40C7F", false);
    }

    @Override
    protected String getDefaultFileName() {
        // With no saved name, falls back to the upper-cased device model.
        return preferences.getString("D268DAF0C2F4040E0B6369ADD98136C9", Build.MODEL.toUpperCase());
    }

    @Override
    protected String getBackupButtonLabel() {
        return getString(R.string.title_backup);
    }

    @Override
    protected File getBackupFile() {
        File dataDir = AppUtils.getAppDataDir(getActivity());
        // dataStore is inherited; the export is named with the current default name.
        return dataStore.exportBackup(dataDir, getDefaultFileName());
    }

    @Override
    protected boolean checkPermissions() {
        // When isRestricted reports true, restore may continue. Otherwise the screen navigates up,
        // the activity finishes and no restore happens.
        if (isRestricted(getActivity())) {
            return true;
        }
        IntentNavigator.openUpFromFragment(LocalBackupListFragment.this);
        getActivity().finish();
        return false;
    }

    @Override
    protected void onBackupDownloaded(File file) {
        // Runs on the background thread before the temporary file is deleted.
        dataStore.restoreBackup(file);
    }

    @Override
    protected void onRestoreFinished(Boolean result) {
        // Shows the notice and then opens the home screen.
        showNotice(getString(R.string.msg_backup_was_restored));
        IntentNavigator.openHome(getActivity());
    }


    @Override
    protected void saveBackupSettings(String backupName, boolean overwrite) {
        // Each value is written with its own synchronous commit.
        preferences.edit().putString("D268DAF0C2F4040E0B6369ADD98136C9", backupName).commit();
        preferences.edit().putBoolean("A7F50F759F2B77A995966B3801A40C7F", overwrite).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so both values are in place before the list is built.
        backupDirectory = "/db";
        layoutResId = R.layout.list_item_backups;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Opens the settings dialog only for a permanent denial; a plain denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }


    @Override
    protected void startBackup() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions are required before the base checks run. After a grant,
        // onPermissionsGranted does nothing, so the backup only starts on the next tap.
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            super.startBackup();
        } else {
            // Request code 1000 is what EasyPermissions returns through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1000, perms)
                    .setRationale(R.string.permission_rational_device_storage_backup)
                    .setPositiveButtonText("Grant Permission")
                    .setNegativeButtonText("")
                    .build());
        }
    }

}
