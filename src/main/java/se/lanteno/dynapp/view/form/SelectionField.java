/*
 * Models a single-choice form field over a configured "values" array of objects, each with a
 * "value" string and an optional "selected" flag. The choice is held as an index into that array,
 * with -1 meaning none. The constructor applies the selected flags first, then lets a bound
 * "value" override them, and the listener is kept in sync through setChecked and setError.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;

public class SelectionField implements FieldState {
	private final static String TAG = SelectionField.class.getSimpleName();

	public interface ChoiceView extends FieldListener {
		void setChecked(int i);

		void setError(String error);
	}

	private ChoiceView listener;
	private String error;

	private boolean required;

	private JSONArray values;

	private int selectedIndex = -1;

	public SelectionField(Context context, JSONObject conf,
			ContentNode contentNode) {
		this.values = JsonUtils.getJsonArrayByPath(conf, "values");
		if (this.values == null) {
			this.values = new JSONArray();
		}
		initSelection(context, conf, contentNode);
		required = conf.optBoolean("required", false);
	}

	private void initSelection(Context context, JSONObject conf, ContentNode contentNode) {
		// When several entries are flagged selected, the last one wins; for example, flags on
		// entries 1 and 3 leave index 3. Entries that are not objects are logged and skipped.
		for (int i = 0; i < values.length(); i++) {
			try {
				if(values.getJSONObject(i).optBoolean("selected", false)) {
					selectedIndex = i;
				}
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse configuration");
			}
		}
		
		String predefinedValue = BindingResolver.resolveString(context, conf.optString("value", null), contentNode);
		if(!TextUtils.isEmpty(predefinedValue)) {
			setValue2(predefinedValue);
		}
	}

	/**
	 * Neither range-checks nor notifies the listener; an out-of-range index makes getValue fail
	 * lookup and return "".
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public void setListener(FieldListener listener) {
		this.listener = (ChoiceView) listener;
	}

	@Override
	public boolean isValid() {
		boolean isValid;
		if (required && selectedIndex == -1) {
			error = "This field is required";
			if (listener != null) {
				listener.setError(error);
			}
			isValid = false;
		} else {
			error = null;
			if (listener != null) {
				listener.setError(null);
			}
			isValid = true;
		}
		return isValid;
	}

	@Override
	public Object getValue() {
		String value;
		if (selectedIndex == -1) {
			value = null;
		} else {
			try {
				value = this.values.getJSONObject(selectedIndex).getString(
						"value");
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse configuration");
				value = "";
			}
		}
		return value;
	}
	
	@Override
	public Object getRawValue() {
		return getValue();
	}

	@Override
	public void setValue2(String value) {
		try {
			for (int i = 0; i < values.length(); i++) {
				if (value.equals(values.getJSONObject(i).getString("value"))) {
					this.selectedIndex = i;
					if (listener != null) {
						listener.setChecked(selectedIndex);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse values");
		}
	}

	@Override
	public void notifyListener() {
		if (selectedIndex != -1) {
			listener.setChecked(selectedIndex);
		}
		listener.setError(error);
	}
}
