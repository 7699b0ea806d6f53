/*
 * Accepts only 7 to 18 ASCII digits, so a leading "+", spaces or dashes make the value fail. Null
 * fails too.
 */
package se.lanteno.dynapp.view.form.validation;

public class PhoneValidator implements FieldValidator
{

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#isValid(java.lang.String)
	 */
	@Override
	public boolean isValid(String value)
	{
		return value == null ? false : value.matches("[0-9]{7,18}");
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#getErrorMessage()
	 */
	@Override
	public String getErrorMessage()
	{
		return "Value is not a valid phone number.";
	}

}
