/*
 * Stand-in for AltBeacon's RangeNotifier (android-beacon-library), whose scanning needs a
 * Bluetooth device: hears which beacons of a region are in range after each scan.
 */
package org.altbeacon.beacon;

import java.util.Collection;

/**
 * Receives ranging results.
 */
public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
