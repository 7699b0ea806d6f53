/*
 * Registers the app's four notification channels on Android O and later; on older versions it does
 * nothing. The platform does not duplicate a channel whose id already exists, so repeated calls
 * are allowed. The sync, upgrade and push channels hide notification content on the lock screen
 * (VISIBILITY_PRIVATE), while the default channel shows it in full.
 */
package se.lanteno.dynapp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channels
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // Importance differs per channel: sync is low and makes no sound, upgrade is high, and
            // push and default use the normal level.
            NotificationChannel dataSyncNotification = new NotificationChannel("sync", "Data synchronization", NotificationManager.IMPORTANCE_LOW);
            dataSyncNotification.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(dataSyncNotification);
            
            NotificationChannel upgradeNotification = new NotificationChannel("upgrade", "App upgrade", NotificationManager.IMPORTANCE_HIGH);
            upgradeNotification.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(upgradeNotification);
            
            NotificationChannel pushNotification = new NotificationChannel("push", "Push messages", NotificationManager.IMPORTANCE_DEFAULT);
            pushNotification.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(pushNotification);
            
            // Default channel
            NotificationChannel defaultNotification = new NotificationChannel("default", "General notifications", NotificationManager.IMPORTANCE_DEFAULT);
            defaultNotification.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(defaultNotification);


        }
    }
}
