/*
 * Stand-in for Google Maps' GoogleMapOptions (play-services-maps), which needs Google Play
 * services on a device: the start camera and flags of a SupportMapFragment's map. The stand-in
 * draws nothing, so the flags are only kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Options for SupportMapFragment.newInstance.
 */
public final class GoogleMapOptions {
    private CameraPosition camera;
    private boolean liteMode;
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean rotateGesturesEnabled = true;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        this.liteMode = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public Boolean getLiteMode() {
        return liteMode;
    }

    public Boolean getCompassEnabled() {
        return compassEnabled;
    }

    public Boolean getMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public Boolean getZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public Boolean getRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
