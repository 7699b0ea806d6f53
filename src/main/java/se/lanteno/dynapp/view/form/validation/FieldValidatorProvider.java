/*
 * Maps a validator name to the FieldValidator that checks it.
 */
package se.lanteno.dynapp.view.form.validation;

public interface FieldValidatorProvider
{

	FieldValidator getValidator(String validatorName);

}
