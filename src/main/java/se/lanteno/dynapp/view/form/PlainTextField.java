/*
 * Keeps a plain string value for a form field. The value is resolved at construction from the
 * "value" property through BindingResolver, and it stays null when that property is absent. The
 * field is always valid and has no listener, so changes are never reported.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class PlainTextField implements FieldState {

	String value;

	public PlainTextField(Context context, JSONObject properties, ContentNode contentSource) {
		if (properties.has("value"))
			value = BindingResolver.resolveString(context, properties.optString("value", null), contentSource);
	}

	@Override
	public void setListener(FieldListener l) {
		// this is not used for this field
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public Object getValue() {

		return value;
	}

	@Override
	public Object getRawValue() {
		return value;
	}
	
	@Override
	public void setValue2(String value)
	{
		// Stores the string as given, even when it is null or empty.
		this.value = value;
	}

	@Override
	public void notifyListener() {
		// this field doesn't have a listener on it
	}
	
}
