/*
 * Stand-in for AltBeacon's Beacon (android-beacon-library), whose scanning needs a Bluetooth
 * device: one beacon in range, with its ids, signal strength and distance as the radio would
 * report them. A test makes them and hands them to BeaconManager.setBeaconsInRange.
 */
package org.altbeacon.beacon;

/**
 * A sighted beacon.
 */
public class Beacon {
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;
    private final int rssi;
    private final double distance;

    /**
     * @param rssi     signal strength in dBm
     * @param distance estimated distance in metres
     */
    public Beacon(Identifier id1, Identifier id2, Identifier id3, int rssi, double distance) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.rssi = rssi;
        this.distance = distance;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public int getRssi() {
        return rssi;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }
}
