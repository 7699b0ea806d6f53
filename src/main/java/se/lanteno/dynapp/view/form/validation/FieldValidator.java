/*
 * Contract for checking one string value and supplying the message to show when the check fails.
 */
package se.lanteno.dynapp.view.form.validation;

public interface FieldValidator
{

	boolean isValid(String value);

	String getErrorMessage();

}
