/*
 * Styles a multi-line text input held inside an EditTextScrollView. Gravity, line limit, initial
 * text and editability are set in apply. Font and text color are set in applyBackground. Apart
 * from gravity and editability, every text setting comes from a wrapped TextCell built from the
 * same properties, so the input follows TextCell's parsing rules.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public class EditTextCell extends DynamicViewStyle {

    private final boolean editable;
    private final int gravity;
    /**
     * Supplies the line limit, initial text, font key and color key, so the input reuses
     * TextCell's reading of the same properties.
     */
    private final TextCell textCell;

    public EditTextCell(Context context, JSONObject properties, TextCell textCell) {
        super(context, properties);
        this.textCell = textCell;
        gravity = parseAlignment(properties);
        editable = properties.optBoolean("editable", true);
    }

    /**
     * Unlike TextCell, this adds no vertical gravity. A missing or unknown alignment falls back to
     * LEFT, so the NO_GRAVITY start value is always replaced. For example, "center" gives
     * CENTER_HORIZONTAL.
     */
    protected int parseAlignment(JSONObject properties) {
        String alignment = properties.optString("alignment", null);
        int gravity = Gravity.NO_GRAVITY;
        if ("center".equals(alignment)) {
            gravity = Gravity.CENTER_HORIZONTAL;
        } else if ("right".equals(alignment)) {
            gravity = Gravity.RIGHT;
        } else {
            gravity = Gravity.LEFT;
        }
        return gravity;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources resources) {
        super.apply(view, params, resources);
        // The check rejects every other view type before any cast below.
        if (!(view instanceof EditTextScrollView)) {
            throw new RuntimeException(
                    "Trying to apply " + this.getClass().getSimpleName() + " to " + view);
        }
        EditText editText = ((EditTextScrollView) view).getEditText();
        editText.setGravity(gravity);
        // A maxlines of 0, which TextCell stores when the property is missing, leaves the
        // EditText's own limit in place.
        if (textCell.getMaxLines() != 0) {
            editText.setMaxLines(textCell.getMaxLines());
        }
        if (!TextUtils.isEmpty(textCell.getText())) {
            // The text is passed through BindingResolver, with a null third argument, before it is
            // shown.
            editText.setText(BindingResolver.resolveString(view.getContext(), textCell.getText(), null));
        }
        // A non-editable field gets no input type and cannot take focus, but it still shows its
        // text.
        if (!editable) {
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
        }
        editText.setSingleLine(false);
    }

    @Override
    public void applyBackground(View view, ThemeResources resources) {
        super.applyBackground(view, resources);
        // This casts without the type check that apply performs, so the view must also be an
        // EditTextScrollView here.
        EditText editText = ((EditTextScrollView) view).getEditText();
        resources.applyFont(editText, textCell.getFont());
        editText.setTextColor(resources.getColorOrDefault(textCell.getColorKey()));
    }
}
