/*
 * Shows a read-only label and value pair inside a form. The views are inflated into this
 * RelativeLayout on construction. init resolves the "label" and "value" strings through
 * FieldListenerRegistry.loadContent and stores the field JSON, and bind then reads color and font
 * ids from that JSON, so bind depends on init having run first. The view takes no state callbacks:
 * getFieldStateListener returns null and setFieldState ignores its argument, while the factory
 * still pairs it with a PlainTextField state.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class ItemField extends RelativeLayout implements FormField {

    private TextView labelView;
    private TextView valueView;
    private JSONObject data;

    public ItemField(Context context) {
        super(context);
        initViews();
    }

    public ItemField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ItemField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.item_layout, this, true);
        labelView = findViewById(AppResources.IdRes.label);
        valueView = findViewById(AppResources.IdRes.value);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return null;
    }

    @Override
    public void setFieldState(FieldState state) {
//        Empty
    }

    /**
     * Maps the "item" key to the item_field layout, inflated against the parent but not attached.
     */
    public static class ItemFieldFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("item");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(AppResources.LayoutIds.item_field, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject json, ContentNode rootNode, FormContext formContext) {
            return new PlainTextField(context, json, rootNode);
        }
    }

    @Override
    public void init(FormListener host, JSONObject field, ContentNode rootNode) {
        data = field;
        // Missing keys are resolved from an empty string.
        labelView.setText(FieldListenerRegistry.loadContent(getContext(), field.optString("label", ""), rootNode));
        valueView.setText(FieldListenerRegistry.loadContent(getContext(), field.optString("value", ""), rootNode));
    }

    @Override
    public void bind(ThemeResources theme) {
        // Missing ids fall back to "itemLabel" for the label and "itemValue" for the value, each
        // used for both color and font.
        String textColorResId = data.optString("labelColor", "itemLabel");
        labelView.setTextColor(theme.getColorOrDefault(textColorResId));
        String labelFontId = data.optString("labelFont", "itemLabel");
        theme.applyFont(labelView, labelFontId);
        String fieldColorResId = data.optString("valueColor", "itemValue");
        valueView.setTextColor(theme.getColorOrDefault(fieldColorResId));
        String valueFontId = data.optString("valueFont", "itemValue");
        theme.applyFont(valueView, valueFontId);
    }
}
