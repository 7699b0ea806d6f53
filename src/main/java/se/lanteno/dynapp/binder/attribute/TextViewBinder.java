/*
 * Applies text attributes after the base ones: "hint" sets the hint, "editable" switches an
 * EditText's input type, and "key", "font" and "color" are stored as theme values.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.views.EditTextToggle;

public class TextViewBinder extends BaseAttributeBinder {

    @Override
    public String bind(View view, String name, JSONObject node, ContentNode contentNode) {
        String value = super.bind(view, name, node, contentNode);
        // Throws ClassCastException for views that are not TextViews, after the base attributes
        // have already been applied.
        TextView textView = (TextView) view;
        if ("hint".equals(name)) {
            textView.setHint(value);
        } else if ("editable".equals(name)) {
            if (view instanceof EditText) {
                // A missing value turns editing off.
                EditTextToggle.toggleInputType((EditText) view, value != null && Boolean.parseBoolean(value));
            } else {
                // A plain TextView has no input type to switch, so the attribute is only logged.
                timber.log.Timber.d("Unsupported view: " + view + " for attribute: " + name);
            }
        } else {
            DynamicViewStyle style = (DynamicViewStyle) view.getTag(AppResources.IdRes.dynamic_view_attributes);
            if (style != null) {
                if ("key".equals(name) || "font".equals(name) || "color".equals(name)) {
                    applyThemeAttribute(style, textView, name, value);
                }
            }
        }

        return value;
    }

}
