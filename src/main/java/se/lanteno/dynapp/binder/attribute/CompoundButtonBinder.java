/*
 * Applies check-button attributes: "label" sets the text, "editable" sets clickability, and the
 * colour names are stored in the theme style.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;
import se.lanteno.dynapp.content.ContentNode;

public class CompoundButtonBinder extends BaseAttributeBinder {

    @Override
    public String bind(View view, String name, JSONObject node, ContentNode contentNode) {
        // The base call runs first, so shared names such as background are applied before the cast
        // below, which throws for views that are not CompoundButtons.
        String value = super.bind(view, name, node, contentNode);
        CompoundButton compoundButton = (CompoundButton) view;
        if ("label".equals(name)) {
            compoundButton.setText(value);
        } else if ("editable".equals(name)) {
            // A missing value, or anything other than "true", makes the button not clickable.
            compoundButton.setClickable(Boolean.parseBoolean(value));
        } else {
            DynamicViewStyle style = (DynamicViewStyle) view.getTag(AppResources.IdRes.dynamic_view_attributes);
            if (style != null) {
                if ("color".equals(name) || "checkedcolor".equals(name) || "selectedcolor".equals(name)) {
                    applyThemeAttribute(style, compoundButton, name, value);
                }
            }
        }
        return value;
    }

}
