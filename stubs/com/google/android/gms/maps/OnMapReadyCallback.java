/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), which needs Google Play
 * services on a device: told by SupportMapFragment.getMapAsync when the map can be used.
 */
package com.google.android.gms.maps;

/**
 * Receives the GoogleMap of a SupportMapFragment.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
