/*
 * Renders a form button whose text is the field data's label, resolved against the content node. A
 * click either passes the field data to the form listener or stops when validation fails. init
 * stores the listener and field data, may build a JSON validator from a locally stored config, and
 * installs the click handler. bind reads colors and font from that same field data, so init must
 * run before bind. The factory inflates the button layout and pairs it with a PlainTextField
 * state, while the view itself ignores field state.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.dialog.MessageDialog;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.view.form.validation.JsonValidator;
import se.lanteno.dynapp.view.form.validation.JsonValidatorFactory;

public class ButtonField extends android.support.v7.widget.AppCompatTextView 
	implements FormField {
	public static class ButtonFieldFactory implements FieldFactory {
		@Override
		public Set<String> getKeys() {
			return SetUtils.setOf("button");
		}
		
		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(AppResources.LayoutIds.button_field, parent, false);
		}
		
		@Override
		public FieldState createField(Context context, JSONObject fieldData, ContentNode viewNode, FormContext formContext) {
			return new PlainTextField(context, fieldData, viewNode);
		}
	}
	
	private static final String logTag = ButtonField.class.getSimpleName();
	
	/**
	 * Set in init and read again by the click handler and by bind.
	 */
	private JSONObject fieldData;
	private FormListener formContext;
	private JsonValidator validator;

	public ButtonField(Context context, AttributeSet set, int i) {
		super(context, set, i);
	}

	public ButtonField(Context context, AttributeSet set) {
		super(context, set);
	}

	public ButtonField(Context context) {
		super(context);
	}
	
	@Override
	public FieldListener getFieldStateListener() {
		return null;
	}
	
	@Override
	public void setFieldState(FieldState fieldState) {
		// No fieldstate
	}
	
	@Override
	public void init(FormListener formContext, JSONObject fieldData, ContentNode contentNode) {
		this.formContext = formContext;
		this.fieldData = fieldData;
		
		String label = fieldData.optString("label", "");
		label = FieldListenerRegistry.loadContent(getContext(), label, contentNode);
		setText(label);
		
		// Validation is optional: config names a source in the local data store and validator
		// names the type passed to JsonValidatorFactory. When that source is not stored locally,
		// validator stays null and clicks skip the extra check.
		JSONObject validationConfig = fieldData.optJSONObject("validation");
		if (validationConfig != null) {
			DynappDataStore store = new DynappDataStore(getContext());
			
			try {
				String configSource = validationConfig.getString("config");
				if (store.existsLocally(configSource)) {
					JSONObject config = new JSONObject(store.readVerifiedString(configSource));
					
					validator = JsonValidatorFactory.create(validationConfig.getString("validator"), config);
				}
			} catch (JSONException e) {
				Log.e(logTag, "Failed to load form validator config", e);
			} catch (IOException e) {
				Log.e(logTag, "Failed to read validator configuration", e);
			}
		}
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();

				// With validatefields true the whole form must pass isValid first; a failing form
				// ends the click here, with no dialog from this class.
				if (fieldData.optBoolean("validatefields", false)) {
					// Stop when the form fields do not validate
					if (!formContext.isValid()) {
						return;
					}
				}

				// The custom validator checks the form's current data; on failure its message is
				// shown in a dialog and the form is not updated, otherwise this button's field
				// data goes to onFormUpdated.
				if (validator != null && !validator.isValid(formContext.getData())) {
					showErrorDialog(validator.getErrorMessage());
				} else {
					formContext.onFormUpdated(fieldData);
				}
			}
		});
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	private void showErrorDialog(String message) {
		MessageDialog dialog = MessageDialog.newInstance(message);
		// The view's context must be a support FragmentActivity, since the cast is what reaches
		// its fragment manager.
		dialog.show(((android.support.v4.app.FragmentActivity)getContext()).getSupportFragmentManager(), null);
	}
	
	@Override
	public void bind(ThemeResources resources) {
		// Each style key comes from the field data with a button default, e.g. no color entry
		// means the theme color named button.
		setTextColor(resources.getColorOrDefault(fieldData.optString("textcolor", "buttonText")));
		resources.applyFont(this, fieldData.optString("font", "buttonText"));
		int background = resources.getColorOrDefault(fieldData.optString("color", "button"));
		int backgroundPressed = resources.getColorOrDefault(fieldData.optString("pressedColor", "buttonPressed"));
		
		// Both stops of each gradient use one color, so normal and pressed states are flat fills;
		// the last argument is 5 dp converted to pixels.
		Drawable gradient = ThemeViewStyler.createGradientBackground(
			GradientDrawable.Orientation.TOP_BOTTOM, 
			new int[] {background, background}, 
			new int[] {backgroundPressed, backgroundPressed},
			ViewUtils.dpToPx(getContext(), 5));
		
		ViewUtils.setBackgroundCompat(this, gradient);
	}
}
