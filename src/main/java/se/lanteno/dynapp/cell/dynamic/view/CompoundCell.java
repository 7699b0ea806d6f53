/*
 * Shared styling base for compound-button cells. After the DynamicViewStyle step, it sets the
 * button's font and text color from theme keys, with "tableText" as the last fallback.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public abstract class CompoundCell extends DynamicViewStyle {

    public CompoundCell(Context context, JSONObject properties) {
        super(context, properties);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources resources) {
        super.apply(view, params, resources);
        // The cast throws ClassCastException for any view that is not a CompoundButton, so
        // subclasses may only be applied to such views.
        CompoundButton compound = (CompoundButton) view;
        resources.applyFont(compound, getFont());
        compound.setTextColor(resources.getColorOrDefault(getColorKey()));
    }

    /**
     * The lookup order is the theme's "font", then the theme's "key", then "tableText". With no
     * theme object it returns "tableText" directly. For example, a theme of {"key":"header"}
     * yields "header".
     */
    protected String getFont() {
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
     * Same fallback chain as getFont, but it starts from the theme's "color".
     */
    protected String getColorKey() {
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

}
