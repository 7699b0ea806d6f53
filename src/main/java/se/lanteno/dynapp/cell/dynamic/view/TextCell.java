/*
 * Turns text-cell properties into TextView settings: gravity from "alignment", a line limit from
 * "maxlines", initial text from "text", and font and color keys read from the theme with a
 * "tableText" fallback. EditTextCell reuses getFont, getColorKey, getMaxLines and getText for its
 * inner EditText. TextCellFactory reads isZoomEnabled to choose the view class before apply runs.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public class TextCell extends DynamicViewStyle {

    private int gravity;
    private final int maxLines;
    private String text;
    private boolean zoomEnabled;

    public TextCell(Context context, JSONObject properties) {
        super(context, properties);
        // replace the -3 size marker with 0
        if (getHeight() == -3) {
            setHeight(0);
        }
        if (getWidth() == -3) {
            setWidth(0);
        }
        // Sizes are adjusted before the other properties are read, but none of the later reads
        // depend on them.
        gravity = parseGravity(properties);
        // optInt yields 0 when "maxlines" is missing, and apply treats 0 as no limit to set.
        maxLines = properties.optInt("maxlines");
        // The text is null when absent, so apply then leaves the view's text unchanged.
        text = properties.optString("text", null);
        zoomEnabled = properties.optBoolean("zoomenabled", false);
    }

    /**
     * The horizontal part is LEFT, RIGHT or CENTER, and CENTER_VERTICAL is always added. For
     * example, "right" gives RIGHT | CENTER_VERTICAL. A missing or unknown alignment gives only
     * CENTER_VERTICAL, since NO_GRAVITY is 0.
     */
    protected int parseGravity(JSONObject properties) {
        String alignment = properties.optString("alignment", null);
        int gravity = Gravity.NO_GRAVITY;
        if ("left".equals(alignment)) {
            gravity = Gravity.LEFT;
        } else if ("right".equals(alignment)) {
            gravity = Gravity.RIGHT;
        } else if ("center".equals(alignment)) {
            gravity = Gravity.CENTER;
        }
        return gravity | Gravity.CENTER_VERTICAL;
    }

    @Override
    public void applyBackground(View view, ThemeResources resources) {
        super.applyBackground(view, resources);
        // This casts without the type check that apply performs, so a non-TextView throws
        // ClassCastException here.
        TextView textView = (TextView) view;
        resources.applyFont(textView, getFont());
        textView.setTextColor(resources.getColorOrDefault(getColorKey()));
    }

    /**
     * The order is the theme's "font", then the theme's "key", then "tableText". It is public so
     * that EditTextCell can style its EditText the same way.
     */
    public String getFont() {
        JSONObject theme = getTheme();
        if (theme == null) {
            return "tableText";
        }
        String font = theme.optString("font", null);
        if (font == null) {
            font = theme.optString("key", "tableText");
        }
        return font;
    }

    /**
     * Same chain as getFont, but it starts from the theme's "color".
     */
    public String getColorKey() {
        JSONObject theme = getTheme();
        if (theme == null) {
            return "tableText";
        }
        String color = theme.optString("color", null);
        if (color == null) {
            color = theme.optString("key", "tableText");
        }
        return color;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public String getText() {
        return text;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources resources) {
        super.apply(view, params, resources);
        if (!(view instanceof TextView)) {
            throw new RuntimeException(
                    "Trying to apply " + this.getClass().getSimpleName() + " to " + view);
        }
        TextView tv = (TextView) view;
        tv.setGravity(gravity);
        if (maxLines != 0) {
            tv.setMaxLines(maxLines);
        }
        // Empty or missing text leaves the view unchanged. Otherwise the text is resolved through
        // BindingResolver, with a null third argument, before it is shown.
        if (!TextUtils.isEmpty(text)) {
            tv.setText(BindingResolver.resolveString(view.getContext(), text, null));
        }
        // Text longer than the view can show is cut at the end with an ellipsis.
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }
}
