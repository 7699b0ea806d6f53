/*
 * Stand-in for Google Maps' UiSettings (play-services-maps), which needs Google Play services on
 * a device: the map's on-screen controls. The stand-in draws none; it keeps the setting.
 */
package com.google.android.gms.maps;

/**
 * Settings of a GoogleMap's controls.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
