/*
 * Holds the result of a signature form field. The attached SignatureView gets the "key" string as
 * its name and reports back through the update callbacks. Those callbacks store either a saved
 * file's absolute path or an encoded signature, whichever arrives last. getValue asks the view for
 * its signature directly, while getRawValue returns the stored string.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.views.SignatureView;

public class SignatureField implements  FieldState,
        SignatureView.SignatureUpdatedListener{

    private SignatureView signatureView;
    private ValueReceiver listener;
    private String key;
    private String value;

    @Override
    public void onSignatureFileSaved(Uri signatureUri) {
        // A null uri leaves the previous value in place.
        if (signatureUri != null) {
            File file = new File(signatureUri.getPath());
            if (file != null) {
                value = file.getAbsolutePath();
            }
        }
    }

    @Override
    public void onSignatureEncoded(String encodedSignature) {
        value = encodedSignature;
    }

    public SignatureField(Context context, JSONObject field, ContentNode rootNode) {
        key = field.optString("key", null);
    }

    public void attachView(SignatureView signatureView) {
        this.signatureView = signatureView;
        this.signatureView.setName(key);
    }

    @Override
    public void setListener(FieldListener listener) {
        this.listener = (ValueReceiver) listener;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Object getValue() {
        // Returns null until attachView has been called.
        return signatureView != null ? signatureView.getSignature() : null;
    }

    @Override
    public Object getRawValue() {
        return value;
    }

    @Override
    public void setValue2(String value) {
        // Also passes the value on to the ValueReceiver, when one is set.
        this.value = value;
        if (listener != null) {
            listener.setValue(value);
        }
    }

    public interface ValueReceiver extends FieldListener {
        void setValue(String value);
    }

    @Override
    public void notifyListener() {
        listener.setValue(value);
    }
}
