/*
 * A single check method that returns whether a field passes.
 */
package se.lanteno.dynapp.view.form;

public interface FieldValidator 
{
	boolean validate();
}
