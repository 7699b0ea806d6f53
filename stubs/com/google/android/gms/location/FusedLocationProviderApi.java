/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), which
 * needs Google Play services on a device. It hands on to Android's LocationManager: a request
 * listens to the GPS provider (high accuracy) or the network provider (otherwise) and passes each
 * location Android reports to the listener, so a test feeds it through Robolectric's
 * ShadowLocationManager (simulateLocation).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location updates for a connected GoogleApiClient.
 */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> active =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * Starts updates to the listener on the calling thread's looper (the main one if it has
     * none). Throws IllegalStateException when the client is not connected, and
     * SecurityException when Android refuses the location permission.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        LocationManager manager = (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forward, looper);
        active.put(listener, forward);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = active.remove(listener);
        if (forward != null) {
            LocationManager manager = (LocationManager) client.getContext().getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(forward);
        }
    }
}
