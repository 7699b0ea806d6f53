/*
 * Adds a bar-code input field factory to the base form field provider's registrations.
 */
package se.lanteno.dynapp;

import se.lanteno.dynapp.view.form.DynAppFormFieldProvider;
import se.lanteno.dynapp.view.form.InputGMSBarCode;

public class GMSFormFieldProvider extends DynAppFormFieldProvider {

	public GMSFormFieldProvider() {
		register(new InputGMSBarCode.BarCodeFactory());
	}
}
