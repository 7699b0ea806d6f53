/*
 * Extends the base action handler with handlers for registering and unregistering push, added in
 * the constructor after the base setup.
 */
package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.action.RegisterPushActionHandler;
import se.lanteno.dynapp.action.UnregisterPushActionHandler;

public class GMSActionHandler extends DynappActionHandler {

	public GMSActionHandler(Context context) {
		super(context);
		registerHandler(new RegisterPushActionHandler());
		registerHandler(new UnregisterPushActionHandler());
	}
}
