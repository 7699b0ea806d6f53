/*
 * Default lookup of FieldValidator instances by name, filled in the constructor with five built-in
 * validators under keys such as "IsAmount". register adds an entry, or replaces the entry for a
 * name already present. getValidator returns the stored instance, so every caller of one name
 * shares the same object.
 */
package se.lanteno.dynapp.view.form.validation;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DynAppFieldValidatorProvider implements FieldValidatorProvider
{
	private static final String TAG = DynAppFieldValidatorProvider.class.getSimpleName();

	private final Map<String, FieldValidator> validators = new HashMap<String, FieldValidator>();

	public DynAppFieldValidatorProvider()
	{
		register("IsPersonalName", new NameValidator());
		register("IsBankAccount", new BankAccountValidator());
		register("IsAmount", new AmountValidator());
		register("IsMSISDN", new PhoneValidator());
		register("IsAccount", new AccountValidator());
	}

	public void register(String validatorName, FieldValidator validator)
	{
		validators.put(validatorName, validator);
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidatorProvider#getValidator(java.lang.String)
	 */
	@Override
	public FieldValidator getValidator(String validatorName)
	{
		// An unknown name is logged and answered with a new AcceptAllValidator, so callers never
		// get null and any input passes that rule.
		FieldValidator result = validators.get(validatorName);
		if (result == null)
		{
			Log.w(TAG, "Unsupported validator: " + validatorName);
			result = new AcceptAllValidator();
		}

		return result;
	}

}
