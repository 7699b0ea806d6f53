/*
 * Feeds raw barcode values through CameraSource.showBarcode and checks what reaches the filter
 * that BarcodeScanner.start installed. While the scanner is started, every value is offered to the
 * filter, whatever the filter answers. After resume and after release, showBarcode returns 0 and
 * nothing is offered, while a new start installs a new filter that receives values again.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;

import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scanner hands what the camera sees to its filter while started, and nothing once stopped. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    @Test
    public void startedScannerOffersBarcodesToTheFilterUntilStopped() {
        SurfaceView preview = new SurfaceView(RuntimeEnvironment.getApplication());
        BarcodeScanner scanner = new BarcodeScanner(RuntimeEnvironment.getApplication(), preview);
        final List<String> offered = new ArrayList<String>();
        scanner.start(preview, new BarcodeScanner.BarcodeFilter() {
            @Override
            public boolean accept(Barcode barcode) {
                offered.add(barcode.rawValue);
                // Values not starting with "73" are refused, yet they are still recorded as
                // offered.
                return barcode.rawValue.startsWith("73");
            }
        });

        CameraSource.showBarcode("12345");
        CameraSource.showBarcode("7310865004703");
        // Both values were offered, including "12345", which the filter refused.
        assertEquals(2, offered.size());
        assertEquals("7310865004703", offered.get(1));

        scanner.resume();
        // The recorded list is not checked here; the check on "999" below shows nothing was added
        // at this step.
        assertEquals(0, CameraSource.showBarcode("7310865004703"));
        scanner.start(preview, new BarcodeScanner.BarcodeFilter() {
            @Override
            public boolean accept(Barcode barcode) {
                offered.add(barcode.rawValue);
                return true;
            }
        });
        CameraSource.showBarcode("999");
        // "999" is at index 2, so the value sent after resume never reached either filter.
        assertEquals("999", offered.get(2));
        scanner.release();
        assertEquals(0, CameraSource.showBarcode("1"));
    }
}
