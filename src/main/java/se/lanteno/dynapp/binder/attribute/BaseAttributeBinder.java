/*
 * Resolves an attribute value and applies the attributes shared by dynamic views (background,
 * action colour, border parts and clickability) through the DynamicViewStyle stored in the view's
 * tag, redrawing after each change. Subclasses call bind first and then handle their own attribute
 * names.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;
import se.lanteno.dynapp.content.ContentNode;

public class BaseAttributeBinder implements AttributeBinder {
    @Override
    public String bind(View view, String name, JSONObject node, ContentNode contentNode) {
        // The value is resolved and returned even when the view has no style tag or the name is
        // not handled here, so subclasses always receive it.
        String value = BindingResolver.resolveString(view.getContext(), node, contentNode);
        DynamicViewStyle style = (DynamicViewStyle) view.getTag(AppResources.IdRes.dynamic_view_attributes);
        if (style != null) {
            if ("background".equals(name) || "actioncolor".equals(name)) {
                applyThemeAttribute(style, view, name, value);
            } else if (name != null && name.startsWith("border")) {
                applyBorderAttribute(style, view, name, value);
            } else if ("clickable".equals(name)) {
                // A missing value counts as false.
                applyClickable(style, view, value != null && Boolean.parseBoolean(value));
            }
        }
        return value;
    }

    /**
     * Protected so subclasses reuse it for their own themed names; the background is redrawn
     * against the current theme so the stored value takes effect.
     */
    protected void applyThemeAttribute(DynamicViewStyle style, View view, String name, String value) {
        try {
            style.putTheme(name, value);
            style.applyBackground(view, ThemeManager.getTheme(view.getContext()));
        } catch (JSONException e) {
            timber.log.Timber.e(e, "Could not update theme attribute: " + name);
        }
    }

    private void applyBorderAttribute(DynamicViewStyle style, View view, String name, String value) {
        // The prefix is stripped, so "bordercolor" is stored under "color" and a bare "border"
        // under an empty key.
        String key = name.substring("border".length());
        try {
            style.putBorder(key, value);
            style.applyBackground(view, ThemeManager.getTheme(view.getContext()));
        } catch (JSONException e) {
            timber.log.Timber.e(e, "Could not update border attribute: " + key);
        }
    }

    private void applyClickable(DynamicViewStyle style, View view, boolean value) {
        style.setClickable(value);
        style.applyClickable(view);
    }
}
