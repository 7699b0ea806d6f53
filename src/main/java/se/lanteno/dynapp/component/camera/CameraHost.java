package se.lanteno.dynapp.component.camera;

import android.content.Context;
import android.net.Uri;

import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.view.form.delegate.IntentDelegate;

/**
 * Strategy the camera component delegates to. Calls come in order prepare, launch, then
 * onCaptured, so an implementation may keep state from prepare for the other two.
 */
public interface CameraHost {

    /**
     * Prepares the handler for the request.
     *
     * @param context The java context.
     * @param request The request.
     */
    void prepare(Context context, CameraRequest request);

    /**
     * Asks the client to launch the camera application.
     *
     * @param requestCode The request code for the launched app.
     * @param listener    A listener that will receive the result.
     */
    void launch(int requestCode, IntentDelegate.ActivityResultListener listener);

    /**
     * Called when the user has captured an image/video.
     *
     * @param eventBus The event bus.
     * @param captured The captured image/video.
     */
    void onCaptured(EventBus eventBus, Uri captured);
}
