/*
 * Contract for a field view: it is initialised from JSON properties, themed through bind, given a
 * FieldState, and exposes that state's listener.
 */
package se.lanteno.dynapp.view.form;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentNode;

public interface FormField 
{
	void bind(ThemeResources binder);

	void setFieldState(FieldState state);
	
	void init(FormListener formListener, JSONObject properties, ContentNode contentSource);

	FieldListener getFieldStateListener();
}
