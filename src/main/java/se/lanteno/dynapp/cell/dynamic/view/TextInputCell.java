/*
 * Configures an EditText from its spec. The inputtype name is mapped to Android input type flags,
 * then TextCell styling is applied, and finally editing is locked and the text masked if the spec
 * asks for it.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.views.EditTextToggle;

/**
 * A styler for the types of EditText inputs.
 *
 */
public class TextInputCell extends TextCell {
    /**
     * Maps spec names to input type flags. Names not in this map fall back to plain text in apply.
     */
    private static final Map<String, Integer> inputTypes = new HashMap();

    static {
        inputTypes.put("text", InputType.TYPE_CLASS_TEXT);
        inputTypes.put("email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputTypes.put("phone", InputType.TYPE_CLASS_PHONE);
        inputTypes.put("password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // pin gives a numeric keyboard with the password variation.
        inputTypes.put("pin", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        inputTypes.put("number", InputType.TYPE_CLASS_NUMBER);
        inputTypes.put("decimal", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    private boolean editable;

    private String inputType;

    private final boolean secret;

    public TextInputCell(Context context, JSONObject spec) {
        super(context, spec);
        // By default the field is editable, plain text and unmasked.
        editable = spec.optBoolean("editable", true);
        inputType = spec.optString("inputtype", "text");
        secret = spec.optBoolean("secret", false);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        // Only EditText views are accepted, because the input type and transformation calls need
        // one.
        if (!(view instanceof EditText)) {
            throw new RuntimeException("Trying to apply " + getClass().getSimpleName() +
                    " to " + view);
        }
        EditText textView = (EditText) view;
        Integer inputTypeValue = inputTypes.get(inputType);
        // An unknown inputtype name, such as url, falls back to TYPE_CLASS_TEXT.
        int androidInputType = inputTypeValue != null ? inputTypeValue : InputType.TYPE_CLASS_TEXT;
        textView.setInputType(androidInputType);
        super.apply(view, params, theme);
        if (!editable) {
            // Reached only for fields that are not editable, so false is always passed here.
            EditTextToggle.toggleInputType(textView, editable);
        }

        if (secret) {
            // secret masks the text regardless of inputtype, so even an email or number field can
            // be hidden.
            textView.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
}
