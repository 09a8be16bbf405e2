/*
 * Schedules exact wake-up alarms that broadcast to BackupReceiver after a delay given in minutes
 * or hours, or at once.
 */
package com.obtanor.atworkseries.services.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

public class AlarmScheduler {
    protected static PendingIntent getReceiverPendingIntent(Context context) {
        Intent intent = new Intent(context, BackupReceiver.class);
        // Request code 1 with FLAG_UPDATE_CURRENT yields one shared PendingIntent. Each new alarm
        // therefore replaces the pending one instead of adding another.
        return PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long hoursToMillis(long hours) {
        // For example, 3 hours gives 10,800,000 ms.
        return hours * 3600000L;
    }

    private static long minutesToMillis(long min) {
        return min * 60000L;
    }

    private static void scheduleAlarm(Context context, long timeFromNowInMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. The delay is added to the current
        // time.
        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeFromNowInMillis,
                getReceiverPendingIntent(context));

        DateUtils.formatDateTime(context, System.currentTimeMillis() + timeFromNowInMillis,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    protected static void scheduleInHours(Context context, int hours) {
        scheduleAlarm(context, hoursToMillis(hours));
    }

    protected static void scheduleInMinutes(Context context, int min) {
        scheduleAlarm(context, minutesToMillis(min));
    }

    public void scheduleImmediately(Context context) {
        // Zero delay, so the alarm fires right away.
        scheduleAlarm(context, minutesToMillis(0));
    }

}
