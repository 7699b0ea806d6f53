/*
 * Adapts the application context to AltBeacon's BeaconConsumer. It forwards bind and unbind to
 * that context and tells a ReadyListener once the beacon service has connected.
 */
package se.lanteno.dynapp.component.proximity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.altbeacon.beacon.BeaconConsumer;

public class BeaconServiceConnector implements BeaconConsumer {

    private final Context appContext;
    private final ReadyListener listener;

    public BeaconServiceConnector(Context context, ReadyListener listener) {
        // Keeps the application context rather than the given one, so the service binding is not
        // tied to an activity's lifetime.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void onBeaconServiceConnect() {
        listener.onReady();
    }

    @Override
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        appContext.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return appContext.bindService(intent, connection, flags);
    }

    public interface ReadyListener {

        /**
         * Indicates that this consumer is ready to be used.
         */
        public void onReady();
    }
}
