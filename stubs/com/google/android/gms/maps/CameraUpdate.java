/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps), which needs Google Play services
 * on a device: a camera move that GoogleMap.moveCamera/animateCamera applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a target with a zoom, or bounds to fit with a padding in pixels. Made by
 * CameraUpdateFactory.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
