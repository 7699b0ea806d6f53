/*
 * Passes only when the two data entries named by the config keys "field" and "confirmfield" are
 * both present, non-empty and equal, as when a value is typed twice. A null config or null data
 * fails.
 */
package se.lanteno.dynapp.view.form.validation;

import org.json.JSONObject;

public class ConfirmFieldsValidator implements JsonValidator
{
	private final JSONObject config;

	public ConfirmFieldsValidator(JSONObject config)
	{
		this.config = config;
	}

	@Override
	public boolean isValid(JSONObject data)
	{
		boolean result = false;
		if ((config != null) && (data != null))
		{
			// The null fallback lets a missing entry be told apart from a present one, so a
			// missing entry fails the check below.
			String first = data.optString(config.optString("field"), null);
			String second = data.optString(config.optString("confirmfield"), null);

			if (first != null && second != null && first.length() > 0 && second.length() > 0)
			{
				result = first.equals(second);
			}
		}

		return result;
	}

	@Override
	public String getErrorMessage()
	{
		return config == null ? "Failed to load valid configuration"
			: config.optString("errormessage", "Failed to load valid configuration");
	}

}
