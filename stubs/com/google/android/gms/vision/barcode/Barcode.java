/*
 * Stand-in for Google Play services' vision Barcode (play-services-vision), which needs Google
 * Play services and a camera: one barcode a detector found, with its raw text.
 */
package com.google.android.gms.vision.barcode;

/**
 * A detected barcode.
 */
public class Barcode {
    public String rawValue;

    public Barcode() {
    }

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
