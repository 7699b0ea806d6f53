/*
 * Callbacks a form exposes for its persistence mode and field state.
 */
package se.lanteno.dynapp.view.form;

public interface FormContext {

	boolean isPersistent();

	void setState(FieldBinding child, String format);

	void putState(String name, Object value);

}
