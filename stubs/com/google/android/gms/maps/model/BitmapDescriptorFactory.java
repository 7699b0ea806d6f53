/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps), which needs Google Play
 * services on a device: makes marker images from bitmaps or pin hues.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes BitmapDescriptors.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, HUE_RED);
    }

    /**
     * A default pin of the given hue; hues outside 0..360 are refused as on a device.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue > 360) {
            throw new IllegalArgumentException("hue must be in 0..360: " + hue);
        }
        return new BitmapDescriptor(null, hue);
    }
}
