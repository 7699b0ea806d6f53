package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

/**
 * Receives the reply of a backend request as text (ResultType.STRING); RawResultReceiver, which
 * registers it, gives raw bytes. The request is started with {@link #getAction()} as its reply
 * action.
 */
public abstract class BackendResultReceiver extends RawResultReceiver {

    public String getAction() {
        return getActionName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String result = intent.getStringExtra("se.lanteno.dynapp-result");
        if (result != null && !intent.hasExtra("se.lanteno.dynapp-error")) {
            onResult(intent.getIntExtra("se.lanteno.dynapp-status_code", 0), result);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onResult(int statusCode, byte[] data) {
        try {
            onResult(statusCode, data != null ? new String(data, "UTF-8") : null);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract void onResult(int statusCode, String result);
}
