/*
 * Stand-in for AltBeacon's BeaconConsumer (android-beacon-library), whose scanning needs a
 * Bluetooth device: what binds to the beacon service and hears when it is connected.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * A user of BeaconManager.bind.
 */
public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
