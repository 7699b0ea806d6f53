/*
 * Stand-in for AltBeacon's BeaconParser (android-beacon-library): keeps the advertisement layout
 * a beacon manager recognises. The stand-in's scans carry no advertisement bytes, so a manager
 * with any parser reports the beacons of a scan, and one without reports none.
 */
package org.altbeacon.beacon;

/**
 * A beacon advertisement layout.
 */
public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }

    public String getLayout() {
        return layout;
    }
}
