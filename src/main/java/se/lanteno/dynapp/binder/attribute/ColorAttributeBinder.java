/*
 * Treats "color" as a themed attribute in addition to the base handling.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;
import se.lanteno.dynapp.content.ContentNode;

public class ColorAttributeBinder extends BaseAttributeBinder {

    @Override
    public String bind(View view, String name, JSONObject node, ContentNode contentNode) {
        String value = super.bind(view, name, node, contentNode);
        DynamicViewStyle style = (DynamicViewStyle) view.getTag(AppResources.IdRes.dynamic_view_attributes);
        // super.bind has already applied background, border and clickable names; "color" is the
        // only extra name stored as a theme value here.
        if (style != null && "color".equals(name)) {
            applyThemeAttribute(style, view, name, value);
        }

        return value;
    }

}
