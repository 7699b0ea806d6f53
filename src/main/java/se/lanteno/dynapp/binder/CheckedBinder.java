/*
 * Sets a compound button's checked state from a resolved binding value.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.content.ContentNode;

public class CheckedBinder implements ViewBinder {

	@Override
	public String bind(Context context, se.lanteno.dynapp.ViewBinder viewBinder, View view,
			ViewAction action, ContentNode parent) {

		// A view that is not a CompoundButton is rejected with a RuntimeException.
		if (!(view instanceof CompoundButton))
			throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + view);

		JSONObject checkedValue = action.getSource();

		if (checkedValue != null) {
			String value = BindingResolver.resolveString(context, checkedValue, parent);
			if (value != null) {
				// Only the exact text "true" checks the button; "TRUE", "1" or other text unchecks
				// it, and a null value leaves the state unchanged.
				boolean value_boolean = "true".equals(value);
				CompoundButton cb = (CompoundButton)view;
				cb.setChecked(value_boolean);
			}
		}

		return null;
	}

}
