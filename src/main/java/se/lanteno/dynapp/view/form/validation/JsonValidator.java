/*
 * Contract for checking a whole JSON object and supplying the message to show when it fails.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public interface JsonValidator
{

	boolean isValid(JSONObject value);

	String getErrorMessage();

}
