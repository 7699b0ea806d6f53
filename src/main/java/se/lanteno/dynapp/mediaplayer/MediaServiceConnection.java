/*
 * Binds to MediaPlayerService as soon as it is constructed and keeps the service object once
 * Android delivers the LocalBinder, so status can be read by a direct call. Binding is
 * asynchronous: until onServiceConnected runs, getStatus returns {"status":"unknown"} and asks to
 * bind again. Callers end the connection with unbind.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaServiceConnection implements ServiceConnection {
    private static final String LOG_TAG = MediaServiceConnection.class.getSimpleName();
    private MediaPlayerService service = null;
    private final Context context;
    public MediaServiceConnection(Context context) {
        this.context = context;
        bindToService();
    }
    
    /**
     * {@inheritDoc}.
     */
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
        // The cast holds for the in-process LocalBinder that MediaPlayerService returns from
        // onBind.
        service = ((MediaPlayerService.LocalBinder) binder).getService();
    }
    
    /**
     * {@inheritDoc}.
     */
    public void onServiceDisconnected(ComponentName arg0) {
        // Cleared when the connection is lost, so the next getStatus call binds again and reports
        // unknown until it reconnects.
        this.service = null;
    }
    
    /**
     * Binds to the media player service.
     */
    private void bindToService() {

        Intent intent = new Intent(context, MediaPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it isn't already running.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Get status from the media player service. If service is null the service will be bound again.
     * 
     * @return status
     */
    public JSONObject getStatus() {
        JSONObject status;
        if (service == null) {
            bindToService();
            status = new JSONObject();
            try {
                status.put("status", "unknown");
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Couldn't create status in JSONObject", e);
            }
        } else {
            status = service.getStatus();
        }
        return status;
    }
    
    public void unbind() {
        context.unbindService(this);
    }
}
