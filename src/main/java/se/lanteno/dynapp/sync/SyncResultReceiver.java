package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.Set;

import se.lanteno.dynapp.StatusListener;

/**
 * Helper class to send results back through parcels to callbacks for an Intent.
 */
public final class SyncResultReceiver extends ResultReceiver {
    /**
     * Set to null after the first result, which makes the receiver single shot.
     */
    private StatusListener callback;

    /**
     * Creates a receiver that signals when an item has been downloaded.
     * Each {@link SyncResultReceiver} instance is single shot, so that the {@link #onReceiveResult(int, Bundle)}
     * is only done once (when the callback is present).
     *
     * @param handler the handler in use
     * @param callback callback to notify when download has been completed
     */
    public SyncResultReceiver(Handler handler, StatusListener callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Batch intents carry no "item" extra, so item is null for them.
        String item = resultData != null ? resultData.getString("item") : null;
        if (callback != null) {
            callback.onStatusChanged(resultCode, item);
        }
        callback = null;
    }

    /**
     * Creates a result receiver and matching Intent that has been properly set up for a specific item.
     * When signal has been sent, the callback is then notified with a matching name for the specific item.
     * @param context context to create the intent for
     * @param name name of item that request is intended for
     * @param callback callback to notify when download has been completed
     * @return an Intent that is pre-set-up to fetch named resource
     */
    public static Intent createItemIntent(Context context, String name, StatusListener callback) {
        // new Handler() binds to the calling thread's Looper, so the callback runs on that thread.
        // Calling this from a thread without a Looper throws.
        SyncResultReceiver receiver = new SyncResultReceiver(new Handler(), callback);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("dynapp.changereceiver", receiver);
        intent.putExtra("item", name);
        return intent;
    }

    /**
     * Creates an intent with result receiver set up to fetch a set of named items when all items has been received it then calls the provided callback.
     * @param context context to setup broadcast sync for
     * @param names set of names to fetch
     * @param callback callback to notify when download has been completed
     * @return an Intent that is pre-set-up to fetch named resources
     */
    public static Intent createBatchIntent(Context context, Set<String> names, StatusListener callback) {
        SyncResultReceiver receiver = new SyncResultReceiver(new Handler(), callback);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("dynapp.changereceiver", receiver);
        intent.putExtra("items", names.toArray(new String[names.size()]));
        return intent;
    }

    /**
     * Sends the result to the receiver stored in the intent, if there is one.
     * @param resultCode if everything that is requested has been downloaded.
     * @param intent to restore receiver from.
     */
    public static void sendResult(int resultCode, Intent intent) {
        // An intent without a receiver extra, such as a plain sync start, makes this a no-op.
        ResultReceiver rec = (ResultReceiver) intent.getParcelableExtra("dynapp.changereceiver");
        if (rec != null) {
            Bundle resultBundle = new Bundle();
            resultBundle.putString("item", intent.getStringExtra("item"));
            rec.send(resultCode, resultBundle);
        }
    }
}
