/*
 * Foreground variant of BackupService that startAutoBackup launches, inheriting all backup logic.
 * On Android O and later, onCreate promotes it to the foreground when backup is enabled, linked
 * and permitted.
 */
package com.obtanor.atworkseries.services.backup;

import android.app.Notification;
import android.os.Build;

import com.obtanor.atworkseries.invoice.BaseApplication;
import com.obtanor.atworkseries.utils.AppUtils;

public class BackupServiceUI extends BackupService {
    private Notification notification;
    /**
     * Kept apart from BackupService.notificationId (200), which runBackup cancels after a
     * successful backup.
     */
    private final int foregroundNotificationId = 100;
    
    public BackupServiceUI() {
        super();
    }

    private Notification getForegroundNotification() {
        BaseApplication app = (BaseApplication) getApplication();
        return app.getBackupNotification();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (AppUtils.isExternalStorageAvailable()) {
            boolean backupEnabled = BackupPrefs.isAutoBackupEnabled(this);
            if (backupEnabled && BackupPrefs.isLinked(this) && BackupPrefs.hasStoragePermission(this)) {
                // Needed only from O onwards, where a service started with startForegroundService
                // must call startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (this.notification == null) {
                        // Fetched from the application once and cached in the field.
                        this.notification = getForegroundNotification();
                    }
                    this.startForeground(foregroundNotificationId, notification);
                }
            }
        }
    }
}
