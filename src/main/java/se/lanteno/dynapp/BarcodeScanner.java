package se.lanteno.dynapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Scans barcodes with the camera into a preview surface. Each barcode found is offered to the
 * filter given to start, off the UI thread, until the filter accepts one of a frame.
 */
public class BarcodeScanner {

    private static final String TAG = BarcodeScanner.class.getSimpleName();

    /**
     * Decides on a found barcode; true when it is taken.
     */
    public interface BarcodeFilter {
        boolean accept(Barcode barcode);
    }

    private final BarcodeDetector detector;
    private final CameraSource cameraSource;
    private volatile BarcodeFilter filter;

    public BarcodeScanner(Context context, SurfaceView preview) {
        detector = new BarcodeDetector.Builder(context).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                BarcodeFilter current = filter;
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                for (int i = 0; current != null && i < barcodes.size(); i++) {
                    if (current.accept(barcodes.valueAt(i))) {
                        return;
                    }
                }
            }
        });
        cameraSource = new CameraSource.Builder(context, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .build();
    }

    /**
     * True when the device has the back camera that the scanner opens.
     */
    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Shows the camera in the preview and hands what it finds to the filter.
     */
    public void start(SurfaceView preview, BarcodeFilter filter) {
        this.filter = filter;
        try {
            cameraSource.start(preview.getHolder());
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera", e);
        }
    }

    /**
     * Stops the camera preview; start shows it again.
     */
    public void resume() {
        cameraSource.stop();
    }

    public void release() {
        cameraSource.release();
        detector.release();
    }
}
