/*
 * Wraps one ranged beacon and serialises it to JSON. The output holds its three identifiers as
 * strings, its distance, its RSSI and a proximity label.
 */
package se.lanteno.dynapp.component.proximity;

import org.altbeacon.beacon.Beacon;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconData {

    private final Beacon beacon;

    private BeaconData(Beacon beacon) {
        this.beacon = beacon;
    }

    public static BeaconData of(Beacon beacon) {
        return new BeaconData(beacon);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", beacon.getId1().toString());
        json.put("major", beacon.getId2().toString());
        json.put("minor", beacon.getId3().toString());
        json.put("distance", beacon.getDistance());
        json.put("proximity", proximityLabel());
        json.put("rssi", beacon.getRssi());
        return json;
    }

    private String proximityLabel() {
        // Distance bands: below 0.5 is immediate, from 0.5 up to below 3.0 is near, and 3.0 or
        // more is far. So 2.9 gives near and 3.0 gives far.
        return beacon.getDistance() < 0.5 ? "immediate" :
               beacon.getDistance() < 3.0 ? "near" :
               "far";
    }
}
