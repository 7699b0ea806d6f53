/*
 * Turns a camera action into a camera launch. handle parses the action into a CameraRequest and
 * hands it to the CameraHost through prepare. For a START request it then asks the host to launch,
 * with this component as the result listener. The activity result comes back through onResult,
 * which passes the captured Uri and the component's event bus to the host.
 */
package se.lanteno.dynapp.component.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.view.form.delegate.IntentDelegate;

public abstract class CameraComponent extends AbstractComponent implements IntentDelegate.ActivityResultListener {

    private static final String logTag = CameraComponent.class.getSimpleName();

    /**
     * Code handed to the host's launch; onResult ignores any result carrying a different code.
     */
    private static final int requestCode = 3745;

    private final CameraHost listener;

    /**
     * Constructs a new component.
     *
     * @param context  The java context.
     * @param listener The result listener.
     */
    public CameraComponent(Context context, CameraHost listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean handle(Context context, Action action) {
        CameraRequest request;
        try {
            request = CameraRequest.parse(action.getParameter(), action.getConfigurationText());
        } catch (InvalidRequestException e) {
            Log.e(logTag, "Could not resolve request: " + action.getParameter(), e);
            return false;
        }
        listener.prepare(context, request);
        // prepare runs before this check, so the host holds the request even when its state is
        // UNKNOWN and false is returned.
        if (request.getState() == CameraState.START) {
            listener.launch(requestCode, this);
            return true;
        }
        Log.w(logTag, "Unexpected request " + request);
        return false;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CameraComponent.requestCode && resultCode == Activity.RESULT_OK) {
            listener.onCaptured(getEventBus(), (data != null) ? data.getData() : null);
        }
    }
}
