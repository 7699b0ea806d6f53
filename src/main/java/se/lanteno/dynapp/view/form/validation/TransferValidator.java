/*
 * Validates a transfer form by delegating to a ConfirmFieldsValidator built from the
 * "confirmfields" object inside the config. Without that object every check fails and the error
 * message is the fixed configuration-failure text.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public class TransferValidator implements JsonValidator
{
	private JSONObject confirmFields;

	boolean hasConfirmFields;
	boolean confirmed;

	public TransferValidator(JSONObject config)
	{
		confirmFields = config.optJSONObject("confirmfields");
		hasConfirmFields = confirmFields != null;
	}

	@Override
	public boolean isValid(JSONObject data)
	{
		if (!hasConfirmFields)
		{
			return false;
		}

		ConfirmFieldsValidator confirmFieldsValidator = new ConfirmFieldsValidator(confirmFields);
		// A fresh ConfirmFieldsValidator is built on each call, and its outcome is also kept in
		// confirmed.
		confirmed = confirmFieldsValidator.isValid(data);

		return confirmed;
	}

	@Override
	public String getErrorMessage()
	{
		return !hasConfirmFields ? "Failed to load valid configuration"
			: confirmFields.optString("errormessage", "Failed to load valid configuration");
	}

}
