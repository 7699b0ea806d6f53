/*
 * Stand-in for Google Play services' fused LocationListener (play-services-location), which needs
 * Google Play services on a device: hears of new locations.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives locations from FusedLocationProviderApi.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
