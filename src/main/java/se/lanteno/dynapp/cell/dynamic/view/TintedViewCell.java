package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * Applies the theme's tint color to a toggle view.
 */
public class TintedViewCell extends CompoundCell {

    /**
     * Constructor.
     * 
     * @param context The context.
     * @param spec    The spec.
     */
    public TintedViewCell(Context context, JSONObject spec) {
        super(context, spec);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        super.apply(view, params, theme);

        // Update theme.
        ThemeViewStyler styler = new ThemeViewStyler(view.getContext(), theme, null);
        // The view must be of type bc. The color name is null when the spec gives none.
        styler.styleSwitch((SwitchCompat) view, getColorName());
    }

    /**
     * Returns null when there is no theme spec or it has no "color" key.
     */
    private String getColorName() {
        JSONObject json = getTheme();
        return json != null ? json.optString("color", null) : null;
    }
}
