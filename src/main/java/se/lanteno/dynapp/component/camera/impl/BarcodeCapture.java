/*
 * Extends the camera host so that barcode requests are scanned in an in-app dialog instead of a
 * camera app. launch shows a BarcodeDialog configured by the request origin. The dialog's listener
 * callbacks then publish the outcome on the application event bus, under the same
 * event:camera/<request id> key that CameraCapture uses for photos and videos.
 */
package se.lanteno.dynapp.component.camera.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.component.StatusReporter;
import se.lanteno.dynapp.component.camera.MediaType;
import se.lanteno.dynapp.view.form.delegate.IntentDelegate;

public class BarcodeCapture extends CameraCapture implements BarcodeDialog.Listener {

    @Override
    public void launch(int requestCode, IntentDelegate.ActivityResultListener listener) {
        // Requests for other media types, or a context that cannot host fragments, fall back to
        // CameraCapture's camera intent.
        if (getRequest().getMediaType() != MediaType.BARCODE || !(getContext() instanceof FragmentActivity)) {
            super.launch(requestCode, listener);
            return;
        }
        showBarcodeDialog();
    }

    private void showBarcodeDialog() {
        FragmentActivity activity = (FragmentActivity) getContext();
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // Any fragment still tagged dialog is removed in the same transaction, so the new scanner
        // does not stack on an earlier one with that tag.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack((String) null);
        BarcodeDialog dialog = BarcodeDialog.newInstance(getRequest().getOrigin());
        dialog.setListener(this);
        if (dialog != null) {
            dialog.show(fragmentTransaction, "dialog");
        }
    }

    @Override
    public void onScanned(String barcode) {
        // If the context is not an EventBusProvider, nothing is reported. Otherwise the status
        // goes to active, then the scanned value is set, then the status goes to success.
        if (getContext() instanceof EventBusProvider) {
            EventBus eventBus = ((EventBusProvider) getContext()).getEventBus();
            StatusReporter result = new StatusReporter(eventBus, EventScope.APPLICATION, "event:camera/" + getRequest().getRequestId());
            result.setStatus("active");
            result.setValue(barcode);
            result.setStatus("success");
        }
    }

    @Override
    public void onCancelled() {
        if (getContext() instanceof EventBusProvider) {
            EventBus eventBus = ((EventBusProvider) getContext()).getEventBus();
            StatusReporter result = new StatusReporter(eventBus, EventScope.APPLICATION, "event:camera/" + getRequest().getRequestId());
            result.setStatus("error");
        }
    }
}
