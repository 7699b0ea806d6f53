/*
 * Empty marker type extended by field-specific listeners such as DateListener.
 */
package se.lanteno.dynapp.view.form;

public interface FieldListener {
}
