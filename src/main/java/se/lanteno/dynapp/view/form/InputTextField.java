/*
 * Provides a single-line text input used for the text, number, PIN, phone, amount and decimal
 * field types, with an ErrorTextField holding the value. The constructor wires the text watcher
 * and the clear button. init then reads the editable and secret flags, sets the label and hint,
 * copies in any text the field state already holds, and finally picks the keyboard type and
 * masking from the "type" key. On every edit the raw text goes to the field state, and the clear
 * button is shown only while editable text is present. The field state sends values and errors
 * back through setValue and setError.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
 * View component for text input fields.
 */
public class InputTextField extends RelativeLayout implements TextWatcher, ErrorTextField.ErrorTextListener, FormField {
    private TextView label;
    private ImageView clearButton;
    private EditText editText;
    private ErrorTextField fieldState;
    private JSONObject config;
    private boolean secret;
    private boolean editable;

    public InputTextField(Context context) {
        super(context);
        initViews();
    }

    public InputTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InputTextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(LayoutIds.input_text_layout, this, true);
        label = (TextView) findViewById(IdRes.label);
        editText = (EditText) findViewById(IdRes.value);
        // Registered before any field state exists, so the null check in onTextChanged skips
        // changes made this early.
        editText.addTextChangedListener(this);
        clearButton =(ImageView) findViewById(IdRes.clear);

        // clear sets an empty string, which fires onTextChanged. That pushes "" to the field state
        // and hides the button.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (ErrorTextField) fieldState;
    }

    @Override
    public void init(FormListener formListener, JSONObject jsonObject, ContentNode actionModel) {
        config = jsonObject;
        // This must be set before the setText call below, because onTextChanged uses it to decide
        // whether to toggle the clear button.
        editable = jsonObject.optBoolean("editable", true);
        if (!editable) {
            editText.setEnabled(false);
            editText.setFocusable(false);
        }

        // Read before setType runs, because setType applies masking only when this is true.
        secret = jsonObject.optBoolean("secret", false);

        label.setText(FieldListenerRegistry.loadContent(getContext(), jsonObject.optString("label", ""), actionModel));
        editText.setHint(FieldListenerRegistry.loadContent(getContext(), jsonObject.optString("hint", ""), actionModel));
        // Only applies when setFieldState ran before init. The text set here fires onTextChanged,
        // so the field state receives its own value back.
        if (fieldState != null) {
            editText.setText(fieldState.getTextValue());
        }
        // A missing "type" yields "", which matches no branch in setType.
        setType(jsonObject.optString("type"));
    }

    private void setType(String type) {
        // A reused view may still carry the masking set below for a secret phone field.
        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            editText.setTransformationMethod(null);
        }
        // A number-class field with the password variation, so PIN digits are masked.
        if ("inputpin".equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else if ("inputnumber".equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if ("inputphone".equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("inputamount".equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if ("inputdecimalnumber".equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if ("inputtext".equals(type)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Read back from the EditText, so an unknown type keeps whatever input type the layout or
        // an earlier setType call left.
        int inputType = editText.getInputType();
        // Example: "inputamount" with secret set becomes number class plus the decimal flag plus
        // the number password variation.
        if (secret) {
            // This compares the whole class. The phone class has no password variation, so a
            // phone field is masked with a transformation method instead.
            int inputClass = inputType & InputType.TYPE_MASK_CLASS;
            if (inputClass == InputType.TYPE_CLASS_TEXT) {
                inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else if (inputClass == InputType.TYPE_CLASS_NUMBER) {
                inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
            editText.setInputType(inputType);
            if (inputClass == InputType.TYPE_CLASS_PHONE) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    @Override
    public void bind(ThemeResources theme) {

        label.setTextColor(theme.getColorOrDefault(config.optString("labelColor", "label")));
        theme.applyFont(label, config.optString("labelFont", "label"));

        editText.setTextColor(theme.getColorOrDefault(config.optString("valueColor", "value")));
        theme.applyFont(editText, config.optString("valueFont", "value"));

        // The clear icon is tinted with the same color as the value text.
        clearButton.setColorFilter(theme.getColorOrDefault(config.optString("valueColor", "value")));

        ViewUtils.setBackgroundCompat(this,
                ThemeViewStyler.createRoundedBackground(
                        getContext(),
                        theme.getColorOrDefault("inputBackground"),
                        theme.getColorOrDefault("inputBorder"),
                        ViewUtils.dpToPx(getContext(), 5)
                ));

    }
    public void clear() {
        editText.setText("");
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (fieldState != null) {
            fieldState.setRawValue(charSequence.toString());
        }
        // For a read-only field the button's visibility is never changed here, so it keeps
        // whatever the layout set. Example: typing "a" shows the button, and deleting back to ""
        // hides it.
        if(editable) {
            clearButton.setVisibility(charSequence.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void setValue(String value) {
        editText.setText(value);
    }

    @Override
    public void setError(String error) {
        editText.setError(error);
    }

    /**
     * Factory for InputTextField views and fields.
     */
    public static class InputTextFieldFactory implements FieldFactory {

        @Override
        public Set<String> getKeys() {
            // These keys match the type names that setType branches on, and every one of them gets
            // the same ErrorTextField state.
            return SetUtils.setOf(new String[]{"inputpin", "inputphone", "inputtext", "inputnumber", "inputamount", "inputdecimalnumber"});
        }

        @Override
        public View createView(ViewGroup container, LayoutInflater layoutInflater) {
            return layoutInflater.inflate(LayoutIds.input_text_field, container, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject config, ContentNode actionModel, FormContext formContext) {
            return new ErrorTextField(context, config, actionModel, formContext);
        }
    }
}
