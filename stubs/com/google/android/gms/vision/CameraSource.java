/*
 * Stand-in for Google Play services' vision CameraSource (play-services-vision), which needs
 * Google Play services and a camera. There is no camera: a test's own call
 * CameraSource.showBarcode(rawValue) is what every started camera source sees in its next frame,
 * and each hands the barcode to its detector's processor on the calling thread.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds camera frames to a detector while started.
 */
public final class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static final List<CameraSource> started = new ArrayList<CameraSource>();

    private final Detector<?> detector;
    private final int facing;

    private CameraSource(Detector<?> detector, int facing) {
        this.detector = detector;
        this.facing = facing;
    }

    /**
     * What the cameras see: a barcode with this raw text, found by every started source whose
     * detector finds barcodes. Returns how many sources saw it.
     */
    @SuppressWarnings("unchecked")
    public static int showBarcode(String rawValue) {
        List<CameraSource> sources;
        synchronized (started) {
            sources = new ArrayList<CameraSource>(started);
        }
        int seen = 0;
        for (CameraSource source : sources) {
            if (source.detector instanceof com.google.android.gms.vision.barcode.BarcodeDetector) {
                SparseArray<Barcode> items = new SparseArray<Barcode>();
                items.put(0, new Barcode(rawValue));
                ((Detector<Barcode>) source.detector).detected(items);
                seen++;
            }
        }
        return seen;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (started) {
            if (!started.contains(this)) {
                started.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (started) {
            started.remove(this);
        }
    }

    public void release() {
        stop();
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Makes a CameraSource for a detector.
     */
    public static final class Builder {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, facing);
        }
    }
}
