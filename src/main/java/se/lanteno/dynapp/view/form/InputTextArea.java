/*
 * Provides a multi-line text input whose value is kept by a ValidatedTextField. init applies the
 * editable flag, label and hint from the JSON config, then registers this view as its own text
 * watcher, so every edit pushes the raw text to the field state. The field state sends values and
 * validation errors back through setValue and setError. bind styles the label and the text and
 * gives the whole view a rounded input background; it reads the config, so it needs init first.
 * The nested factory registers "inputtextarea".
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

/**
 * Multi-line text input field view.
 */
public class InputTextArea extends RelativeLayout implements TextWatcher, ValidatedTextField.ValidatedTextListener, FormField {

    public static final String TAG = InputTextArea.class.getSimpleName();
    private EditText editText;
    private TextView label;
    private ValidatedTextField fieldState;
    private JSONObject config;

    public InputTextArea(Context context) {
        super(context);
        initViews();
    }

    public InputTextArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InputTextArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(LayoutIds.input_text_area_layout, this, true);
        label = (TextView) findViewById(IdRes.label);
        editText = (EditText) findViewById(IdRes.value);
    }

    @Override
    public void init(FormListener formListener, JSONObject jsonObject, ContentNode actionModel) {
        config = jsonObject;

        // Only the value "false" disables editing. The org.json optString turns a JSON boolean
        // false into that same string, and any other value or a missing key keeps the field
        // editable.
        String editable = jsonObject.optString("editable", null);
        if(editable != null && editable.equals("false")) {
            editText.setEnabled(false);
            editText.setFocusable(false);
        }

        String labelText = FieldListenerRegistry.loadContent(getContext(), jsonObject.optString("label", ""), actionModel);
        // An empty label hides the label view entirely instead of leaving a blank row.
        if(!TextUtils.isEmpty(labelText)) {
            label.setVisibility(VISIBLE);
            label.setText(labelText);
        } else {
            label.setVisibility(GONE);
        }
        editText.setHint(FieldListenerRegistry.loadContent(getContext(), jsonObject.optString("hint", ""), actionModel));

        // Added last, so setting the hint does not reach the field state. Each further call to
        // init registers the watcher again.
        editText.addTextChangedListener(this);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (ValidatedTextField) fieldState;
    }

    @Override
    public void bind(ThemeResources theme) {
        label.setTextColor(theme.getColorOrDefault(config.optString("labelColor", "label")));
        theme.applyFont(label, config.optString("labelFont", "label"));

        editText.setTextColor(theme.getColorOrDefault(config.optString("valueColor", "value")));
        theme.applyFont(editText, config.optString("valueFont", "value"));

        // The rounded background is applied to the whole layout, not to the EditText alone.
        ViewUtils.setBackgroundCompat(this,
                ThemeViewStyler.createRoundedBackground(
                        getContext(),
                        theme.getColorOrDefault("inputBackground"),
                        theme.getColorOrDefault("inputBorder"),
                        ViewUtils.dpToPx(getContext(), 5)
                ));
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Text changes that happen before setFieldState are not forwarded.
        if (fieldState != null) {
            fieldState.setRawValue(charSequence.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void setValue(String value) {
        // setText fires onTextChanged, so a value pushed by the field state is also passed back to
        // it through setRawValue.
        editText.setText(value);
    }

    @Override
    public void setError(String error) {
        // On an EditText a null error clears the shown error.
        editText.setError(error);
    }


    /**
     * Factory for InputTextArea views and fields.
     */
    public static class InputTextAreaFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf(new String[]{"inputtextarea"});
        }

        @Override
        public View createView(ViewGroup container, LayoutInflater layoutInflater) {
            return layoutInflater.inflate(LayoutIds.input_text_area, container, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject config, ContentNode actionModel, FormContext formContext) {
            return new ValidatedTextField(context, config, actionModel, formContext);
        }
    }

}
