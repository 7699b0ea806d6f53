/*
 * Keeps the value and last error of a validated text form field and mirrors both to an attached
 * ErrorTextListener. The constructor loads the value from the JSON "value" entry, picks a
 * validator by its "validation" id, reads the "required" flag and, for a "local" value object,
 * hands itself to the FormContext. isValid reports its outcome through showError. setValue and
 * setValue2 both notify the listener, while setRawValue does not. notifyListener replays the
 * stored value and error and expects setListener to have been called.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.ValidatorFactory;

public class ErrorTextField implements FieldState, FieldBinding {

    private ErrorTextListener listener;
    private String value;
    private FieldValidator validator;
    private boolean required;
    private JSONObject json;
    private String error;

    public interface ErrorTextListener extends FieldListener {
        void setValue(String value);

        void setError(String error);
    }

    public ErrorTextField(Context context, JSONObject json, ContentNode rootNode, FormContext dataSource) {
        this.json = json;
        // optString with a null fallback gives null only when the key is absent, so a missing
        // "validation" entry leaves validator null and skips that check.
        String validateId = this.json.optString("validation", null);
        if (validateId != null) {
            validator = ValidatorFactory.getProvider(context).getValidator(validateId);
        }

        value = FieldListenerRegistry.loadContent(context, this.json.optString("value", ""), rootNode);
        required = this.json.optBoolean("required", false);
        // Reads "value" again, this time as an object; a plain string value makes optJSONObject
        // return null, so no binding happens.
        bindLocal(this.json.optJSONObject("value"), dataSource);
    }

    // A value of type "local" binds this field to a locally stored entry.
    private void bindLocal(JSONObject value, FormContext dataSource) {
        if (value != null && "local".equals(value.optString("type"))) {
            dataSource.setState(this, value.optString("value"));
        }
    }

    public String getTextValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        storeValue(value);
    }

    private void storeValue(String value) {
        this.value = value;
        if (listener != null) {
            listener.setValue(value);
        }
    }

    private void showError(String error) {
        this.error = error;
        if (listener != null) {
            listener.setError(error);
        }
    }

    public void setRawValue(String value) {
        this.value = value;
    }

    @Override
    public void setListener(FieldListener listener) {
        this.listener = (ErrorTextListener) listener;
    }

    @Override
    public boolean isValid() {
        // Required is checked before the validator, so an empty required field shows the required
        // message even when a validator exists. Errors are recorded only while a listener is
        // attached; without one the stored error stays unchanged.
        if (required && TextUtils.isEmpty(value)) {
            if (listener != null) {
                showError("This field is required");
            }
        } else if (validator != null && !validator.isValid(value)) {
            if (listener != null) {
                showError(validator.getErrorMessage());
            }
        } else {
            if (listener != null) {
                showError(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object getRawValue() {
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Override
    public void setValue2(String value) {
        storeValue(value);
    }

    @Override
    public void notifyListener() {
        listener.setValue(value);
        listener.setError(error);
    }

    @Override
    public String getFieldName() {
        // For {"value":{"type":"local","value":"email"}} this returns "email"; when "value" is a
        // string or lacks the inner key, the JSONException is swallowed and "" is returned.
        String id = "";
        try {
            id = json.getJSONObject("value").getString("value");
        } catch (JSONException e) {

        }
        return id;
    }
}
