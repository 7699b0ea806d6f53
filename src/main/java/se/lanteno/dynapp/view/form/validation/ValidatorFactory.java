/*
 * Holds one process-wide FieldValidatorProvider, created on the first getProvider call; later
 * calls ignore their Context. createProvider reads the app config from assets. A non-empty class
 * name there is loaded by reflection and built through the first public constructor, called with
 * no arguments. Otherwise DynAppFieldValidatorProvider is used. Any exception while loading is
 * rethrown as a RuntimeException.
 */
package se.lanteno.dynapp.view.form.validation;

import android.content.Context;
import android.text.TextUtils;

import se.lanteno.dynapp.AppConfig;

public class ValidatorFactory
{
	private static FieldValidatorProvider provider = null;

	public static FieldValidatorProvider getProvider(Context context)
	{
		if (provider == null)
		{
			provider = createProvider(context);
		}

		return provider;
	}

	private static FieldValidatorProvider createProvider(Context context)
	{
		try
		{
			AppConfig config = AppConfig.loadFromAssets(context);
			if (!TextUtils.isEmpty(config.getFieldValidatorProvider()))
			{
				return (FieldValidatorProvider)Class.forName(config.getFieldValidatorProvider())
					.getConstructors()[0].newInstance();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
		return new DynAppFieldValidatorProvider();
	}
}
