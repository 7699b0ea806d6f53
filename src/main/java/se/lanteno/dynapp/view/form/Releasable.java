/*
 * Declares a single release call, the same as the one in Disposable.
 */
package se.lanteno.dynapp.view.form;

public interface Releasable {

	void release();
}
