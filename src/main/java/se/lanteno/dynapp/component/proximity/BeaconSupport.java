package se.lanteno.dynapp.component.proximity;

import android.content.Context;
import android.content.pm.PackageManager;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

/**
 * Tells whether the device can range beacons, and sets the beacon manager up to recognise the
 * iBeacon advertisements that proximity requests listen for.
 */
final class BeaconSupport {

    /** The iBeacon advertisement: company code 0x0215, uuid, major, minor, then the power byte. */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private BeaconSupport() {
    }

    static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    static void configure(BeaconManager beaconManager, BeaconRequest request) {
        for (BeaconParser parser : beaconManager.getBeaconParsers()) {
            if (IBEACON_LAYOUT.equals(parser.getLayout())) {
                return;
            }
        }
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
    }
}
