/*
 * Builds a JsonValidator from a name and its JSON config. "confirmfields", "checkamount" and
 * "transfer" are matched exactly and case-sensitively to their validators. Any other name, null
 * included, is logged and gets an AcceptAllJsonValidator, so create never returns null.
 */
package se.lanteno.dynapp.view.form.validation;

import android.util.Log;

import org.json.JSONObject;

public class JsonValidatorFactory
{
	private static final String TAG = JsonValidatorFactory.class.getSimpleName();

	public static JsonValidator create(String validatorName, JSONObject config)
	{
		final JsonValidator result;
		if ("confirmfields".equals(validatorName))
		{
			result = new ConfirmFieldsValidator(config);
		}
		else if ("checkamount".equals(validatorName))
		{
			result = new CheckAmountValidator(config);
		}
		else if ("transfer".equals(validatorName))
		{
			result = new TransferValidator(config);
		}
		else
		{
			Log.w(TAG, "Unsupported validator: " + validatorName);
			result = new AcceptAllJsonValidator();
		}

		return result;
	}

}
