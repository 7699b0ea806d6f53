/*
 * Common contract for a field value: set from a string, read, checked and announced.
 */
package se.lanteno.dynapp.view.form;

public interface FieldState {
		
		void setValue2(String value);

		void setListener(FieldListener stateListenerDelegate);
		
		Object getValue();
		Object getRawValue();

		void notifyListener();
		
		boolean isValid();
	}
