/*
 * Tints a CompoundButton's button with a two-state color list: a theme color at alpha 138 when
 * unchecked, and a fully opaque selected color when checked. Each color comes from the cell's JSON
 * theme when it names a color the theme knows. Otherwise it falls back to the theme's radioButton
 * or radioButtonSelected entry.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.helpers.ColorUtils;

/**
 * Styles a radio button with the theme's unchecked and checked tint colors.
 */
public class RadioButtonCell extends CompoundCell {
    /**
     * Constructor.
     * 
     * @param spec    The spec.
     */
    public RadioButtonCell(Context context, JSONObject spec) {
        super(context, spec);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        super.apply(view, params, theme);

        // Update theme.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_checked } // checked
        };
        // 138 out of 255 is about 54% opacity for the unchecked state, while the checked state is
        // fully opaque.
        int[] colors = new int[] {
                // unselected
                ColorUtils.withAlpha(resolveColor(theme), 138),
                // selected
                ColorUtils.withAlpha(resolveSelectedColor(theme), 255)
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // The view must be a CompoundButton, or this cast throws.
        CompoundButtonCompat.setButtonTintList((CompoundButton) view, colorStateList);
    }
    
    private int resolveColor(ThemeResources theme) {
        JSONObject theme2 = getTheme();
        if (theme2 != null) {
            String colorName = theme2.optString("color", null);
            // A color name the theme does not have is ignored in favour of the default key rather
            // than being resolved.
            if (colorName != null && theme.hasColor(colorName)) {
                return theme.getColorOrDefault(colorName);
            }
        }
        return theme.getColorOrDefault("radioButton");
    }
    
    private int resolveSelectedColor(ThemeResources theme) {
        JSONObject theme2 = getTheme();
        if (theme2 != null) {
            String colorName = theme2.optString("selectedcolor", null);
            if (colorName != null && theme.hasColor(colorName)) {
                return theme.getColorOrDefault(colorName);
            }
        }
        return theme.getColorOrDefault("radioButtonSelected");
    }
}
