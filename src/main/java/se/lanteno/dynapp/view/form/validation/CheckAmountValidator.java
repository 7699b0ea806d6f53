/*
 * Checks a JSON form object by reading two values at the paths that the config names under
 * "amountcurrent" and "amountsubtract", then requiring current >= subtract. For example, 500 and
 * 200 pass, while 100 and 200 fail.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

import se.lanteno.dynapp.helpers.JsonUtils;

public class CheckAmountValidator implements JsonValidator
{
	private final JSONObject config;

	public CheckAmountValidator(JSONObject config)
	{
		this.config = config;
	}

	@Override
	public boolean isValid(JSONObject data)
	{
		// Stays false when config or data is null, or when a value does not parse as a number (the
		// NumberFormatException is caught).
		boolean result = false;
		if ((config != null) && (data != null))
		{

			try
			{
				double current = Double.parseDouble(
					JsonUtils.getStringByPath(data, config.optString("amountcurrent")));
				double subtract = Double.parseDouble(
					JsonUtils.getStringByPath(data, config.optString("amountsubtract")));

				result = current >= subtract;
			}
			catch (NumberFormatException e)
			{
			}
		}

		return result;
	}

	@Override
	public String getErrorMessage()
	{
		// Uses the config's "errormessage" text, and falls back to the fixed text when the config
		// or that key is absent.
		return config == null ? "Failed to load valid configuration"
			: config.optString("errormessage", "Failed to load valid configuration");
	}

}
