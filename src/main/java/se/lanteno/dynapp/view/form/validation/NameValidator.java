/*
 * Accepts one or more characters, each a Unicode letter, an ASCII digit, a space or one of the
 * listed punctuation marks, so "Åsa's book (2)" passes. Null and empty strings fail.
 */
package se.lanteno.dynapp.view.form.validation;

public class NameValidator implements FieldValidator
{

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#isValid(java.lang.String)
	 */
	@Override
	public boolean isValid(String value)
	{
		return value == null ? false
			: value.matches("^[\\p{L}0-9 .,()!?:/+*=@'_-]+$");
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#getErrorMessage()
	 */
	@Override
	public String getErrorMessage()
	{
		return "Value is not a valid name.";
	}

}
