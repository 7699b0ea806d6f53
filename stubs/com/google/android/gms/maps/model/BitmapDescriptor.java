/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps), which needs Google Play
 * services on a device: the image of a marker, either a bitmap or a default pin of a hue. The
 * stand-in draws nothing; it only keeps what the image is.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The bitmap, or null for a default pin. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue of a default pin (0..360). */
    public float getHue() {
        return hue;
    }
}
