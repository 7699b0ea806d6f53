/*
 * Declares a single release call for objects that hold resources.
 */
package se.lanteno.dynapp.view.form;

public interface Disposable {
	
	void release();

}
