/*
 * Fallback FieldValidator that accepts every string, including null, and returns null as its error
 * message because isValid never fails.
 */
package se.lanteno.dynapp.view.form.validation;

public class AcceptAllValidator implements FieldValidator
{

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#isValid(java.lang.String)
	 */
	@Override
	public boolean isValid(String value)
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#getErrorMessage()
	 */
	@Override
	public String getErrorMessage()
	{
		return null;
	}

}
