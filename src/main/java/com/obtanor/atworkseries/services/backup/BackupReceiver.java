/*
 * Receives the backup alarm broadcast and passes it to BackupService.startAutoBackup, which
 * rechecks the settings before starting the service.
 */
package com.obtanor.atworkseries.services.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupReceiver extends BroadcastReceiver {

    private void scheduleBackup(Context ctx) {
        BackupService.startAutoBackup(ctx);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.scheduleBackup(context);
    }

}
