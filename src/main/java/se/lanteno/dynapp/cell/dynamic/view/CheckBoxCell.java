/*
 * Styles a checkbox cell. It first applies the shared compound-button font and text color, then
 * builds a two-state button tint from theme color keys. The unchecked tint comes from the theme's
 * "color" key and the checked tint from "checkedcolor". Each falls back to a fixed resource key
 * when the theme has no such key or ThemeResources does not know it.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.helpers.ColorUtils;

public class CheckBoxCell extends CompoundCell {

    public CheckBoxCell(Context context, JSONObject properties) {
        super(context, properties);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources resources) {
        super.apply(view, params, resources);
        // Index 0 matches any state that is not checked and index 1 the checked state. The colors
        // array below must keep the same order.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R
                .attr.state_checked}
        };
        // unchecked state is drawn with partial alpha
        int primary = ColorUtils.withAlpha(resolveColor(resources), 138);
        // The checked tint is forced fully opaque (255), whatever alpha the resolved color
        // carried. The unchecked tint uses 138 of 255, about 54 percent.
        int checked = ColorUtils.withAlpha(resolveCheckedColor(resources), 255);
        int[] colors = new int[]{primary, checked};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        android.support.v4.widget.CompoundButtonCompat.setButtonTintList((CompoundButton) view, colorStateList);
    }

    /**
     * A theme "color" key is used only when ThemeResources reports that it has it. Otherwise, or
     * with no theme, the "checkbox" color is returned.
     */
    private int resolveColor(ThemeResources resources) {
        JSONObject theme = getTheme();
        String colorKey;
        if (theme != null) {
            colorKey = theme.optString("color", null);
            if (colorKey != null && resources.hasColor(colorKey)) {
                return resources.getColorOrDefault(colorKey);
            }
        }
        return resources.getColorOrDefault("checkbox");
    }

    /**
     * Same lookup as resolveColor, but it reads "checkedcolor" and falls back to
     * "checkboxChecked".
     */
    private int resolveCheckedColor(ThemeResources resources) {
        JSONObject theme = getTheme();
        String colorKey;
        if (theme != null) {
            colorKey = theme.optString("checkedcolor", null);
            if (colorKey != null && resources.hasColor(colorKey)) {
                return resources.getColorOrDefault(colorKey);
            }
        }
        return resources.getColorOrDefault("checkboxChecked");
    }

}
