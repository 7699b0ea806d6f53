/*
 * Accepts 1 to 16 characters, each an ASCII digit or a hyphen, so "12-34" passes while "12 34"
 * fails on the space. Null and the empty string fail.
 */
package se.lanteno.dynapp.view.form.validation;

public class AccountValidator implements FieldValidator
{

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#isValid(java.lang.String)
	 */
	@Override
	public boolean isValid(String value)
	{
		return value == null ? false : value.matches("[0-9\\-]{1,16}");
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#getErrorMessage()
	 */
	@Override
	public String getErrorMessage()
	{
		return "Value is not a valid account number.";
	}

}
