/*
 * Accepts only strings of ASCII digits whose value is above zero: "250" passes, and "0" or "000"
 * fail the > 0 check. "12.5" and "-3" fail the pattern first, so parseDouble only ever sees digit
 * strings.
 */
package se.lanteno.dynapp.view.form.validation;

public class AmountValidator implements FieldValidator
{

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#isValid(java.lang.String)
	 */
	@Override
	public boolean isValid(String value)
	{
		return (value != null) && value.matches("[0-9]+") && (Double.parseDouble(value) > 0);
	}

	/* (non-Javadoc)
	 * @see se.lanteno.dynapp.view.form.validation.FieldValidator#getErrorMessage()
	 */
	@Override
	public String getErrorMessage()
	{
		return "Value is not valid as amount.";
	}

}
