/*
 * Accepts 1 to 32 characters, each an ASCII digit or a hyphen, so "1234-567890" passes while a
 * space or a letter fails. Null and the empty string fail.
 */
package se.lanteno.dynapp.view.form.validation;

public class BankAccountValidator implements FieldValidator
{

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#isValid(java.lang.String)
	 */
	@Override
	public boolean isValid(String value)
	{
		return value == null ? false : value.matches("[0-9\\-]{1,32}");
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#getErrorMessage()
	 */
	@Override
	public String getErrorMessage()
	{
		return "Value is not a valid bank account.";
	}

}
