/*
 * Delivers sync-completed notifications within the app through LocalBroadcastManager. register()
 * wraps each CompletedCallback in its own receiver and keeps the pair in a static map.
 * broadcastCompleted() sends the completion time as an intent extra, and each registered receiver
 * passes it on to its callback.
 */
package se.lanteno.dynapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SyncBroadcasts {

    private static final String TAG = SyncBroadcasts.class.getSimpleName();

    private static final String ACTION_SYNC_COMPLETED = SyncBroadcasts.class.getName() + ".SYNC_COMPLETED";
    private static final Map<CompletedCallback, CompletedReceiver> listeners = new HashMap<CompletedCallback, CompletedReceiver>();

    /**
     * Registrations are keyed by the callback's equals and hashCode; registering the same listener
     * again only logs a warning.
     */
    public static void register(Context ctx, CompletedCallback listener) {
        synchronized (listeners) {
            if (listeners.containsKey(listener)) {
                Log.w(TAG, "Listener already registered: " + listener);
            } else {
                CompletedReceiver receiver = new CompletedReceiver(listener);
                LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(ACTION_SYNC_COMPLETED));
                listeners.put(listener, receiver);
            }
        }
    }

    static void broadcastCompleted(Context ctx, long time) {
        Intent i = new Intent(ACTION_SYNC_COMPLETED);
        i.putExtra("time", time);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }


    private static final class CompletedReceiver extends BroadcastReceiver {
        private CompletedCallback listener;

        private CompletedReceiver(CompletedCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the time extra reaches the listener as -1.
            long time = intent.getLongExtra("time", -1);
            listener.onCompleted(time);
        }
    }

}
