/*
 * Stand-in for Google Play services' vision Detector (play-services-vision), which needs Google
 * Play services and a camera: finds things in camera frames and hands them to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * A detector of items of type T with one processor.
 */
public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public boolean isOperational() {
        return true;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** Hands the items found in one frame to the processor. */
    void detected(SparseArray<T> items) {
        if (processor != null) {
            processor.receiveDetections(new Detections<T>(items));
        }
    }

    /**
     * Receives what the detector found.
     */
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /**
     * The items found in one frame, keyed by id.
     */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
