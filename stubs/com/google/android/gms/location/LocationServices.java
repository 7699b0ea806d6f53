/*
 * Stand-in for Google Play services' LocationServices (play-services-location), which needs
 * Google Play services on a device: the location API and its fused provider, which here hands on
 * to Android's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry point of the location API.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
