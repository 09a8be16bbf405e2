package com.obtanor.atworkseries.services.backup;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.data.AccountingDatabase;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.WriteMode;

import com.obtanor.atworkseries.fragment.backup.DropboxSession;
import com.obtanor.atworkseries.invoice.R;
import com.obtanor.atworkseries.ui.MyBackupsActivity;
import com.obtanor.atworkseries.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * IntentService, so intents are handled one at a time on a worker thread.
 */
public class BackupService extends IntentService {

    /**
     * Retry 30 minutes later when offline, and schedule the next run 3 hours after a successful
     * backup.
     */
    protected static int retryMinutes = 30, intervalHours = 3;
    /**
     * Cancelled after a successful backup.
     */
    public static int notificationId = 200;

    /**
     * Returns null when no access token is stored.
     */
    private DbxClientV2 createClient() {
        DbxClientV2 client = null;
        String token = BackupPrefs.getAccessToken(this);

        if (token != null) {
            DropboxSession.configure(token, getString(R.string.app_name));
            client = DropboxSession.getClient();
        }

        return client;
    }

    /**
     * Starts a backup only when storage is available, auto backup is on, an account is linked and
     * permissions are granted. It uses startForegroundService, so BackupServiceUI must call
     * startForeground soon after starting on Android O and later.
     */
    public static void startAutoBackup(Context context) {
        if (AppUtils.isExternalStorageAvailable()) {
            boolean backupEnabled = BackupPrefs.isAutoBackupEnabled(context);
            if (backupEnabled && BackupPrefs.isLinked(context) && BackupPrefs.hasStoragePermission(context)) {
                Intent backupIntent = new Intent(context, BackupServiceUI.class);
                backupIntent.setAction("com.obtanor.atworkseries.invoice.SET_ALARM");
                ContextCompat.startForegroundService(context, backupIntent);
            }
        }
    }

    /**
     * Returns null when either argument is null or the copy fails.
     */
    public File copyDatabase(File sourceLocation, File toFolder, String nickname) {
        if (sourceLocation != null && toFolder != null) {
            try {
                FileInputStream src = new FileInputStream(sourceLocation);

                // A nickname "abc" gives the file name "V5-ABC".
                String filename = "V5" + (AppUtils.isNotBlank(AppUtils.trimOrEmpty(nickname)) ? "-" + nickname.toUpperCase() : nickname);

                File outputFile = new File(toFolder, filename);
                //** GUARANTEE THAT THE FILE IS CREATED
                outputFile.createNewFile();
                //** COPY DATABASE INTO OUTPUT FILE
                boolean copied = AppUtils.copyStreamToFile(src, outputFile);
                src.close();
                if (copied) {
                    return outputFile;
                }
                outputFile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("Backup Service", "Failed backup: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * This should only run if all the correct settings are set:
     * Permissions granted
     * External storage available
     * Backup Enabled
     * <p/>
     * <br/>1. Check if automatic backup is turned off
     * <br/>2. Check if the device is connected to the network. If not, schedule an alarm for 30 minutes later to run the service again.
     * <br/>3. Create a backup file and copy it to the cloud
     * <br/>4. Set the last backup time.
     * <br/>5. Schedule the alarm for 3 hours in the future
     */
    protected void runBackup() {
        try {
            String appKey = BackupPrefs.getAccessToken(this);
            boolean backupEnabled = BackupPrefs.isAutoBackupEnabled(this);

            // If any precondition is missing, it returns without scheduling another alarm, so the
            // automatic chain stops here.
            if (!backupEnabled || AppUtils.isBlank(appKey) || !AppUtils.isExternalStorageAvailable() || !BackupPrefs.hasStoragePermission(this)) {
                return;
            }

            // When offline, it retries in retryMinutes instead of uploading.
            if (!AppUtils.isNetworkConnected(this)) {
                AlarmScheduler.scheduleInMinutes(this, retryMinutes);
                return;
            }
            DbxClientV2Base api = createClient();
            if (api != null) {
                // Writes still in app.db-wal are moved into app.db before it is copied.
                AccountingDatabase.getInstance().checkpoint();
                File src = getDatabasePath("app.db");
                String myNickName = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

                String fileName = BackupPrefs.getDeviceName(this) + " (AUTO)  __ " + myNickName;
                File outputFolder = AppUtils.getAppDataDir(this);
                File dest = copyDatabase(src, outputFolder, fileName);
                if (dest != null) {
                    // Uses the real file name, with the V5- prefix and uppercased, for the cloud
                    // path.
                    fileName = dest.getName();

                    String cloudPath = "/db/" + fileName;
                    FileInputStream in = new FileInputStream(dest);
                    // The file name carries only the date, so several runs on the same day target
                    // the same cloud path.
                    try {
                        api.files().uploadBuilder(cloudPath).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                    } finally {
                        in.close();
                    }

                    BackupPrefs.recordBackupTime(this);

                    final Intent i = new Intent(this, MyBackupsActivity.class);
                    final int id = 0;
                    final PendingIntent contentIntent = PendingIntent.getActivity(this, id, i, 0);

                    // The next run is scheduled here on success; a null client leaves no alarm set,
                    // and an upload exception retries in retryMinutes.
                    AlarmScheduler.scheduleInHours(this, intervalHours);
                    //** REMOVE NOTIFICATION -- SINCE THIS HAPPENS ONLY WHEN BACKUP IS SUCCESSFUL, REMOVE NOTIFY
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AlarmScheduler.scheduleInMinutes(this, retryMinutes);
        }
    }

    public BackupService() {
        super("Backup Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intents with any other action are ignored.
            if ("com.obtanor.atworkseries.invoice.SET_ALARM".equals(intent.getAction())) {
                runBackup();
            }
        }
    }

}
