/*
 * Stand-in for Google Play services' vision BarcodeDetector (play-services-vision), which needs
 * Google Play services and a camera. It finds what the stand-in CameraSource is shown
 * (CameraSource.showBarcode, called by a test).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

/**
 * Finds barcodes in camera frames.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    /**
     * Makes a BarcodeDetector.
     */
    public static final class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
