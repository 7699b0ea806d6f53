/*
 * Holds a checkbox field's checked state, set from the resolved "value" binding, and reports a
 * required-field error through CheckBoxView. isValid stores the error, and notifyListener pushes
 * the stored error and state to the view.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class CheckBoxField implements FieldState {

	private CheckBoxView view;

	private boolean required;
	private boolean checked;
	private String error;

	public interface CheckBoxView extends FieldListener {

		void setChecked(boolean checked);
		void setError(String error);

	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public CheckBoxField(Context context,
			JSONObject struct, ContentNode node) {
		required = struct.optBoolean("required", false);
		String custom = struct.optString("value", null);
		String value = BindingResolver.resolveString(context, 
				custom, node);
		setValue2(value);
	}

	@Override
	public void setListener(FieldListener context) {
		view = (CheckBoxView) context;
	}
	
	private void showError(String error) {
		this.error = error;
		if(view != null) {
			view.setError(error);
		}
	}

	@Override
	public boolean isValid() {
		boolean result = true;
		if(required && !checked) {
			showError("This checkbox is required");
			result = false;
		} else {
			 showError(null);
		}
		return result;
	}
	
	/**
	 * The boolean is returned boxed as a Boolean.
	 */
	public Serializable getChecked() {
		return checked;
	}

	@Override
	public Object getValue() {
		return getChecked();
	}

	@Override
	public void setValue2(String value) {
		// Case-sensitive: null, "TRUE" or any text other than "true" unchecks.
		this.checked = "true".equals(value);
		if (view != null) {
			view.setChecked(this.checked);
		}
	}

	@Override
	public void notifyListener() {
		// view is used without a null check, so setListener must come first.
		view.setError(this.error);
		view.setChecked(checked);
	}

	@Override
	public Object getRawValue() {
		return getChecked();
	}

}
