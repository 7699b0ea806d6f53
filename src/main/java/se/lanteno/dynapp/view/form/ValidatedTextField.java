/*
 * Keeps the value and last validation error of a text form field and mirrors them to an attached
 * ValidatedTextListener. The constructor reads the validator id, loads the initial value, binds a
 * "local" value object through the stored FormContext, and only then reads the "required" flag.
 * isValid records its result through showError even when no listener is attached, so
 * notifyListener can replay the latest error later. notifyListener expects a listener to be set.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.ValidatorFactory;

public class ValidatedTextField implements FieldState, FieldBinding {

    private ValidatedTextListener listener;
    private String value;
    private FieldValidator validator;
    private boolean required;
    private JSONObject json;
    private String error;
    private FormContext dataSource;

    @Override
    public void setValue(String value) {
        this.value = value;
        if (listener != null) {
            listener.setValue(this.value);
        }
    }

    @Override
    public String getFieldName() {
        String id = "";
        try {
            // For {"value":{"type":"local","value":"email"}} this yields "email"; a plain string
            // "value" or a missing inner key makes the swallowed JSONException return "".
            id = json.getJSONObject("value").getString("value");
        } catch (JSONException e) {

        }
        return id;
    }

    public interface ValidatedTextListener extends FieldListener {
        void setValue(String value);

        void setError(String error);
    }

    public ValidatedTextField(Context context, JSONObject json, ContentNode rootNode, FormContext dataSource) {
        this.dataSource = dataSource;
        this.json = json;
        String validateId = json.optString("validation", null);
        if (validateId != null) {
            validator = ValidatorFactory.getProvider(context).getValidator(validateId);
        }

        value = FieldListenerRegistry.loadContent(context, this.json.optString("value", ""), rootNode);
        bindLocal(json.optJSONObject("value"));
        required = json.optBoolean("required", false);
    }

    public void setRawValue(String value) {
        // Empty input is stored as null, and the listener is not told.
        if (TextUtils.isEmpty(value)) {
            this.value = null;
        } else {
            this.value = value;
        }
    }

    // A value of type "local" binds this field to a locally stored entry.
    private void bindLocal(JSONObject value) {
        if (value != null && "local".equals(value.optString("type"))) {
            dataSource.setState(this, value.optString("value"));
        }
    }

    @Override
    public void setListener(FieldListener listener) {
        this.listener = (ValidatedTextListener) listener;
    }

    private void showError(String error) {
        this.error = error;
        if (listener != null) {
            listener.setError(error);
        }
    }

    @Override
    public boolean isValid() {
        // The required check runs before the validator, so an empty required field reports the
        // required message; an empty optional field still goes to the validator.
        if (required && TextUtils.isEmpty(value)) {
            showError("This field is required");
        } else if (validator != null && !validator.isValid(value)) {
            showError(validator.getErrorMessage());
        } else {
            showError(null);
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
        // Maps both null and "" to null.
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Override
    public void setValue2(String value) {
        this.value = value;
        if (listener != null) {
            listener.setValue(value);
        }
    }

    @Override
    public void notifyListener() {
        listener.setValue(value);
        listener.setError(error);
    }
}
