/*
 * Forwards top-inset update broadcasts from SystemUiInsets to an InsetListener, using the
 * app-local LocalBroadcastManager.
 */
package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class InsetReceiver extends BroadcastReceiver {

    private final InsetListener listener;
    /**
     * Tracks registration so that repeated register or unregister calls are ignored, and the
     * receiver is never added to the manager twice.
     */
    private boolean registered = false;

    public InsetReceiver(InsetListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        if (!registered) {
            LocalBroadcastManager local = LocalBroadcastManager.getInstance(context);
            local.registerReceiver(this, new IntentFilter(SystemUiInsets.ACTION_TOP_INSET_UPDATED));
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager local = LocalBroadcastManager.getInstance(context);
            local.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast intent carries no extras, so the listener has to read the new value from
        // SystemUiInsets.getTopInset.
        listener.onInsetChanged();
    }

    public interface InsetListener {
        void onInsetChanged();
    }
}
