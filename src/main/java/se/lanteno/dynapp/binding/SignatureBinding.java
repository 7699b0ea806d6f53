/*
 * Forwards the URI of a saved signature file to the scene event bus, under a topic named after the
 * SignatureView's name. Nothing is posted on start, only when the view reports a saved file.
 * Base64-encoded results are ignored.
 */
package se.lanteno.dynapp.binding;

import android.net.Uri;

import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.adapter.IndexedComponent;
import se.lanteno.dynapp.views.SignatureView;

public class SignatureBinding extends IndexedComponent implements
        SignatureView.SignatureUpdatedListener {

    private SignatureView signatureView;

    public SignatureBinding(int index, SignatureView signatureView) {
        super(index);
        this.signatureView = signatureView;
    }

    @Override
    public void start() {
        signatureView.setSignatureUpdatedListener(this);
    }

    @Override
    public void stop() {
        signatureView.setSignatureUpdatedListener(null);
    }

    @Override
    public void onSignatureFileSaved(Uri fileUri) {
        // Needs both a context that provides a bus and a non-null name; otherwise the saved file
        // is not announced.
        if (signatureView.getContext() instanceof EventBusProvider
                && signatureView.getName() != null) {

            String topic = "event:view/" + signatureView.getName() + "/value";
            // The event's value is the file URI in string form.
            Event event = new Event(EventScope.SCENE, topic, fileUri.toString(), true, getIndex());
            ((EventBusProvider) signatureView.getContext()).getEventBus().post(event);
        }
    }

    @Override
    public void onSignatureEncoded(String base64) {
        // noop
    }
}
