/*
 * Exposes a component's state as JSON, plus whether that state is dirty.
 */
package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

public interface FormStateful 
{
	JSONObject getStateJson();
	boolean isDirty();

}
