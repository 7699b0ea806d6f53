/*
 * Host callbacks for fields: value updates, the screen binder, form data, field registration and
 * validity.
 */
package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

import se.lanteno.dynapp.ScreenType;

public interface FormListener {


	void onFormUpdated(JSONObject newValue);

	ScreenType getBinder();
	
	JSONObject getData();
	
	void onFieldAdded(int index, FormField field);

	boolean isValid();

}
