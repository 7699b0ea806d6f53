/*
 * Holds a text field's value and checks it, sending results to an attached view. setListener
 * attaches the view. isValid applies the required check first, then the validator, and pushes the
 * error or null to the view. The last error is kept in a field, so notifyListener can reapply both
 * text and error to the view.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.view.form.validation.FieldValidator;
import se.lanteno.dynapp.view.form.validation.ValidatorFactory;

/**
 * Text field state with an optional required check and a named validator.
 */
public class TextFieldState implements Releasable, FieldState {

	public interface TextFieldView extends FieldListener, Releasable {
		
		void setText(String text);
		void setError(String error);	
		boolean requestFocus();

	}
	
	private String error; // To know what is setup on the view.
	
	/**
	 * Stays null until setListener runs; showError and setValue2 then only update the fields.
	 */
	private TextFieldView view;
	private boolean required;
	
	private FieldValidator validator;
	private String text;
	
	public TextFieldState(Context context, JSONObject struct) {
		required = struct.optBoolean("required", false);
		// optString with a null fallback returns null when "validation" is absent.
		String validation = struct.optString("validation", null);
		// Without a "validation" entry there is no validator and only the required check applies.
		if(validation != null) {
			 validator = ValidatorFactory.getProvider(context).getValidator(validation);
		}
	}
	
	private void showError(String error) {
		this.error = error;
		if(view != null) {
			view.setError(error);
		}
	}
	
	@Override
	public void setListener(FieldListener listener) {
		// The listener must be a TextFieldView, or the cast throws ClassCastException.
		view = (TextFieldView) listener;
	}

	@Override
	public boolean isValid() {
		boolean result = true;
		// Required comes first. For example, a required field with "" gets the required message
		// and the validator is not consulted.
		if(required && (text == null || text.length() == 0)) {
			showError(LocalizationManager.getInstance().getMessage("dynapp.default.input.value.required"));
			result = false;
		} else if (validator != null && !validator.isValid(text)) { 
			showError(validator.getErrorMessage());
			result = false;
		}
		else {
			// A passing check clears any earlier error on the view.
			showError(null);
		}
		return result;
	}

	@Override
	public Object getValue() {
		return text;
	}

	@Override
	public void setValue2(String text) {
		this.text = text;
		if(view != null) {
			view.setText(this.text);
		}
	}

	@Override
	public void notifyListener() {
		// Needs setListener to have run first, since view is not null-checked here.
		view.setText(text);
		view.setError(error);
	}

	@Override
	public Object getRawValue() {
		return text;
	}

	@Override
	public void release() {
		if(view != null) {
			view.release();
		}
		
	}


}
