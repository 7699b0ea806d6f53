/*
 * Fallback JsonValidator that accepts any object, including null, and returns null as its error
 * message because isValid never fails.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public class AcceptAllJsonValidator implements JsonValidator
{

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.JsonValidator#isValid(org.json.JSONObject)
	 */
	@Override
	public boolean isValid(JSONObject value)
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.JsonValidator#getErrorMessage()
	 */
	@Override
	public String getErrorMessage()
	{
		return null;
	}
}
