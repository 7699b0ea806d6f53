package se.lanteno.dynapp.view.form;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a JSON object set through setJsonValue, or from its JSON text by setValue2. Valid only once a
 * value exists.
 */
public class ObjectField implements FieldState {
	public interface ObjectView extends FieldListener {
		void setJsonValue(JSONObject value);
	}
	
	private ObjectView view;
	private JSONObject definition;
	private JSONObject value;
	private FormContext listener;

	public ObjectField(JSONObject definition, FormContext listener) {
		this.listener = listener;
		this.definition = definition;
	}

	public void setJsonValue(JSONObject json) {
		this.value = json;
		try {
			String key = definition.getString("key");
			// Also published to the form under the definition's "key". Without that key, only the
			// local value is set.
			listener.putState(key, json);
		} catch (JSONException e) {
		}
	}
	
	@Override
	public void setListener(FieldListener listener) {
		view = (ObjectView) listener;
	}

	@Override
	public boolean isValid() {
		return value != null;
	}

	@Override
	public Object getValue() {
		return value;
	}
	
	@Override
	public Object getRawValue() {
		return getValue();
	}

	@Override
	public void setValue2(String value) {
		// A saved choice comes back as its JSON text; other text, as from a reset, clears it.
		try {
			this.value = new JSONObject(value);
		} catch (JSONException e) {
			this.value = null;
		}
	}

	@Override
	public void notifyListener() {
		if(value != null) {
			view.setJsonValue(value);
		}
	}

}
