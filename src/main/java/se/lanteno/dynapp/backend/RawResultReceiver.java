/*
 * Gives each receiver its own local broadcast action, built from a random UUID, so a reply reaches
 * only the receiver whose action was given as the request's reply action. Register before starting
 * the request and unregister when done. onReceive then passes the reply to onError or onResult.
 */
package se.lanteno.dynapp.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

public abstract class RawResultReceiver extends BroadcastReceiver {
    /**
     * The flag makes repeated register or unregister calls do nothing.
     */
    private boolean registered = false;
    private final String actionName;

    public RawResultReceiver() {
        actionName = generateActionName();
    }

    public String getActionName() {
        return actionName;
    }

    private static String generateActionName() {
        return "se.lanteno.dynapp.backend-" + UUID.randomUUID();
    }

    public void register(Context context) {
        if (registered == false) {
            IntentFilter filter = new IntentFilter(actionName);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The error extra wins even when a result is present.
        if (intent.hasExtra("se.lanteno.dynapp-error")) {
            onError(intent.getStringExtra("se.lanteno.dynapp-error"));
        } else {
            // A missing status reads as 0; data is null when the result is absent or is a String
            // rather than bytes.
            int statusCode = intent.getIntExtra("se.lanteno.dynapp-status_code", 0);
            byte[] data = intent.getByteArrayExtra("se.lanteno.dynapp-result");
            onResult(statusCode, data);
        }
    }

    public abstract void onResult(int statusCode, byte[] data);

    public abstract void onError(String error);
}
