/*
 * Reads and writes the auto-backup settings kept in the default SharedPreferences. It also checks
 * the backup prerequisites: a stored Dropbox token, granted storage permissions and the enabled
 * flag. BackupService and BackupServiceUI consult these checks before a backup is started or run.
 */
package com.obtanor.atworkseries.services.backup;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.obtanor.atworkseries.fragment.backup.DropboxSetupFragment;
import com.obtanor.atworkseries.utils.AppUtils;

import java.util.Date;

public class BackupPrefs {
    public static String getAccessToken(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return DropboxSetupFragment.getStoredToken(prefs);
    }

    /**
     * recordBackupTime writes the same key. A stored 0 or a missing value yields null, meaning no
     * backup has been recorded.
     */
    public static Date getLastBackupTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long timeInMillis = prefs.getLong("52BF5B6C2CAC153DA4D1BE1F6DAC919E", 0);
        if (timeInMillis > 0) {
            return new Date(timeInMillis);
        }

        return null;
    }

    public static String getDeviceName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the upper-cased device model when no name was saved.
        return prefs.getString("D268DAF0C2F4040E0B6369ADD98136C9", Build.MODEL.toUpperCase());
    }

    public static boolean hasStoragePermission(Context ctx) {
        int readPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both read and write must be granted; if either is denied the result is false.
        return (readPermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Linked only means the stored token is non-blank; the token itself is not checked against
     * Dropbox.
     */
    public static boolean isLinked(Context context) {
        String accessToken = getAccessToken(context);
        return !AppUtils.isBlank(accessToken);
    }

    public static boolean isAutoBackupEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("B60EFD787730A11D0ADBF5DA58748FC3", false);
    }

    public static void recordBackupTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long timeInMillis = System.currentTimeMillis();
        // commit writes synchronously, so the time is saved before the method returns.
        prefs.edit().putLong("52BF5B6C2CAC153DA4D1BE1F6DAC919E", timeInMillis).commit();
    }

    public static void setAutoBackupEnabled(Context context, boolean checked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("B60EFD787730A11D0ADBF5DA58748FC3", checked).commit();
    }
}
