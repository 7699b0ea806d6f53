/*
 * Stand-in for Google Maps' CameraPosition (play-services-maps), which needs Google Play services
 * on a device: where the camera of a map looks, and how close.
 */
package com.google.android.gms.maps.model;

/**
 * A camera target and zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
