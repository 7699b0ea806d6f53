/*
 * A deprecated service that refuses binding. Its static helper passes straight through to
 * SyncResultReceiver.createItemIntent.
 */
package se.lanteno.dynapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import se.lanteno.dynapp.sync.SyncResultReceiver;

@Deprecated
public final class LegacySyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bind request fail.
        return null;
    }

    @Deprecated
    public static Intent createSyncIntent(Context context, String itemId, StatusListener listener) {
        return SyncResultReceiver.createItemIntent(context, itemId, listener);
    }
}
