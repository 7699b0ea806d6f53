/*
 * Starts and cancels runs of SyncService. It covers immediate syncs, optionally reporting back
 * through a StatusListener and optionally as a foreground service, syncs of a single item, and
 * cancelling an alarm-scheduled run. Each callback request stores the current time in preferences,
 * and getTimeSinceLastCheck reads it back.
 */
package se.lanteno.dynapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import se.lanteno.dynapp.sync.SyncResultReceiver;
import se.lanteno.dynapp.sync.SyncService;

public final class SyncScheduler {

    public static void cancelSchedule(Context context) {
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        PendingIntent intent = createSyncPendingIntent(context);
        alarms.cancel(intent);
    }
    
    private static PendingIntent createSyncPendingIntent(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        // Request code 0 and no flags produce an equal PendingIntent on every call, which is what
        // lets cancel match an alarm set with the same intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        return pendingIntent;
    }
    
    public static void requestSyncNow(Context context) {
        SyncScheduler.requestSyncWithCallback(context, (StatusListener)null);
    }

    public static void requestSyncWithCallback(Context context, StatusListener listener) {
        requestSyncWithCallback(context, listener, false);
    }

    public static void requestSyncWithCallback(Context context, StatusListener listener, boolean showNotification) {
        SharedPreferences store = context.getSharedPreferences("dynapp.checknow.last", Context.MODE_PRIVATE);
        // commit writes synchronously, so the timestamp is stored before the service starts.
        store.edit().putLong("dynapp.checknow.last", System.currentTimeMillis()).commit();
        
        Intent intent = new Intent(context, SyncService.class);
        if (listener != null) {
            // The no-argument Handler binds to the calling thread's Looper, so this method must be
            // called from a thread that has one; the listener is called back on that thread.
            SyncResultReceiver receiver = new SyncResultReceiver(new Handler(), listener);
            intent.putExtra("dynapp.changereceiver", receiver);
            intent.putExtra("item", "");
        }
        
        if (showNotification) {
            intent.putExtra("foreground", true);
            android.support.v4.content.ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void requestSyncItem(Context context, String itemId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("item", itemId);
        context.startService(intent);
    }
    
    public static long getTimeSinceLastCheck(Context context) {
        SharedPreferences store = context.getSharedPreferences("dynapp.checknow.last", Context.MODE_PRIVATE);
        long last = store.getLong("dynapp.checknow.last", 0);
        long now = System.currentTimeMillis();
        // Returns 0 when the clock is behind the stored time. If nothing was ever stored, last is
        // 0 and the result is the whole current epoch time.
        return now > last ? now - last : 0;
    }
}
