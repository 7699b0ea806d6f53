package se.lanteno.dynapp.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Receives the reply of a backend request as text (ResultType.STRING); ResultReceiver2 is the
 * same for raw bytes. The request is started with {@link #getAction()} as its reply action.
 */
public abstract class BackendResultReceiver extends BroadcastReceiver {

    private final String action = "se.lanteno.dynapp.backend-" + UUID.randomUUID();
    private boolean registered = false;

    public String getAction() {
        return action;
    }

    public void register(Context context) {
        if (!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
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
        if (intent.hasExtra("se.lanteno.dynapp-error")) {
            onError(intent.getStringExtra("se.lanteno.dynapp-error"));
        } else {
            int statusCode = intent.getIntExtra("se.lanteno.dynapp-status_code", 0);
            String result = intent.getStringExtra("se.lanteno.dynapp-result");
            byte[] bytes = intent.getByteArrayExtra("se.lanteno.dynapp-result");
            if (result == null && bytes != null) {
                try {
                    result = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            onResult(statusCode, result);
        }
    }

    public abstract void onResult(int statusCode, String result);

    public abstract void onError(String error);
}
