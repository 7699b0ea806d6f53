/*
 * Shows a checkbox with an optional label for a form field and keeps it in step with a
 * CheckBoxField state in both directions. User toggles reach the state through onCheckedChanged,
 * and the state sends values back through setChecked and errors through setError. init fills the
 * texts from the field data resolved against the content node and registers the change listener.
 * bind reads colors and fonts from the stored data, so init must run before bind.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class InputCheckbox extends LinearLayout 
		implements CompoundButton.OnCheckedChangeListener, FormField, CheckBoxField.CheckBoxView {
	public static class CheckboxFieldFactory implements FieldFactory {
		@Override
		public Set<String> getKeys() {
			return SetUtils.setOf("inputcheckbox");
		}
		
		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(AppResources.LayoutIds.input_checkbox, parent, false);
		}
		
		@Override
		public FieldState createField(Context context, JSONObject fieldData, ContentNode viewNode, FormContext formContext) {
			return new CheckBoxField(
				context, fieldData, viewNode
			);
		}
	}
	
	private static final String logTag = InputCheckbox.class.getSimpleName();
	
	/**
	 * Set by setFieldState; while it is null, check changes are not recorded.
	 */
	private CheckBoxField fieldState;

	private CheckBox checkBox;
	private TextView labelView;
	
	private JSONObject data;

	@TargetApi(11)
	public InputCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public InputCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public InputCheckbox(Context context) {
		super(context);
		initViews();
	}
	
	private void initViews() {
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(AppResources.LayoutIds.checkbox_layout, this, true);
		
		checkBox = (CheckBox)findViewById(AppResources.IdRes.checkbox);
		labelView = (TextView)findViewById(AppResources.IdRes.label);
	}

	@Override
	public FieldListener getFieldStateListener() {
		return this;
	}
	
	@Override
	public void setFieldState(FieldState fieldState) {
		this.fieldState = (CheckBoxField)fieldState;
	}
	
	@Override
	public void init(final FormListener formListener, final JSONObject fieldData, ContentNode contentNode) {
		this.data = fieldData;
		
		// The text key is the checkbox caption, separate from the label shown in labelView.
		checkBox.setText(FieldListenerRegistry.loadContent(getContext(), fieldData.optString("text", ""), contentNode));
		String label = FieldListenerRegistry.loadContent(getContext(), fieldData.optString("label", ""), contentNode);
		// An empty label hides labelView and also skips any action on it.
		if (!TextUtils.isEmpty(label)) {
			labelView.setVisibility(VISIBLE);
			labelView.setText(label);
			
			// When action gives a non-null string, the label becomes an underlined tappable link
			// that hides the keyboard and sends the whole field data to onFormUpdated.
			String action = fieldData.optString("action", null);
			if (action != null) {
				labelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						formListener.onFormUpdated(data);
					}
				});
				
				labelView.setPaintFlags(labelView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
		} else {
			labelView.setVisibility(GONE);
		}
		
		checkBox.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void bind(ThemeResources resources) {
		// Without entries in the field data, the checkbox text uses the formText color and font
		// and the label uses label.
		String textColorName = data.optString("textcolor", "formText");
		checkBox.setTextColor(resources.getColorOrDefault(textColorName));
		
		String textFontName = data.optString("font", "formText");
		resources.applyFont(checkBox, textFontName);

		String labelColorName = data.optString("labelColor", "label");
		labelView.setTextColor(resources.getColorOrDefault(labelColorName));
		
		String labelFontName = data.optString("labelFont", "label");
		resources.applyFont(labelView, labelFontName);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (fieldState != null) {
			fieldState.setChecked(isChecked);
		}
	}

	/**
	 * CheckBox.setChecked notifies the listener on a change, so state pushed into the view echoes
	 * back into fieldState.setChecked.
	 */
	@Override
	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	@Override
	public void setError(String error) {
		// Errors are shown on the label view, not on the checkbox.
		labelView.setError(error);
	}
}
