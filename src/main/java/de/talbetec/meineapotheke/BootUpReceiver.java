/*
 * Rebuilds scheduled reminders from the local notification database. Each stored row becomes a
 * NotificationJob on the NOTIFICATION_CHANNEL_EINNAHMEN channel, and each job that passes valid()
 * goes to NotificationJobManager for scheduling. Any exception stops the loop and is only logged.
 */
package de.talbetec.meineapotheke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import de.talbetec.meineapotheke.notificationsbyjobs.NotificationJob;
import de.talbetec.meineapotheke.notificationsbyjobs.NotificationJobManager;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("[PTNOTIFICATION]", "BootUpReceiver onReceive / Erneuere Notifications!");
        Log.i("[PTNOTIFICATION]", "BootUpReceiver onReceive / API 26+");
        try {
            DatabaseHandler db = new DatabaseHandler(context);
            List<TNotification> list = db.getAllNotifications();
            for (TNotification notification : list) {
                NotificationJob notificationJob = new NotificationJob(notification.get_Nr(), NotificationJobManager.NOTIFICATION_CHANNEL_EINNAHMEN);

                notificationJob.setYear(notification.get_AlarmYear());
                // For example, a row stored with AlarmMonth 3 yields month 2, which
                // java.util.Calendar reads as March.
                notificationJob.setMonth(notification.get_AlarmMonth() - 1); // - 1 da wir in der DB mit 1-12 und nicht 0-11 für den JAVA-Kalender rechnen
                notificationJob.setDay(notification.get_AlarmDay());
                notificationJob.setHour(notification.get_AlarmHour());
                notificationJob.setMinute(notification.get_AlarmMinute());
                notificationJob.setSecond(notification.get_AlarmSecond());
                notificationJob.setMsgHeadline(notification.get_TitleText());
                notificationJob.setMsgMessage(notification.get_MessageText());
                // Rows whose job fails valid() are skipped without a log entry and stay in the
                // database.
                if (notificationJob.valid()) {
                    notificationJob.print();
                    NotificationJobManager.scheduleNotificationJob(context, notificationJob);
                }
            }
        } catch (Exception ex) {
            // String.valueOf keeps the log call from receiving null when the exception has no
            // message.
            Log.e("[PTNOTIFICATION]", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }
}
