/*
 * Declares a single refresh call for components that can reload.
 */
package se.lanteno.dynapp.view.form;

public interface Refreshable 
{
	void refresh();
}
