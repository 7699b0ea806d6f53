/*
 * Creates and attaches a new CollectionMenu on every bind, and keeps no reference to earlier
 * menus. Targets that are not a MenuWidthHolder throw a RuntimeException. The method always
 * returns null.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionMenu;
import se.lanteno.dynapp.cell.dynamic.layout.MenuWidthHolder;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Binds a collection menu, built from the source's config and resolved value, to a
 * {@link se.lanteno.dynapp.cell.dynamic.layout.MenuWidthHolder}.
 */
public class MenuBinder implements ViewBinder {
    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        if (target instanceof MenuWidthHolder) {
            JSONObject sourceObj = viewAction.getSource();
            if (sourceObj != null) {
                String configStr;
                // Unlike the menu id, an object config is only serialized, not resolved against
                // the content; a string config is passed as is.
                JSONObject configObj = sourceObj.optJSONObject("config");
                if (configObj == null) {
                    configStr = sourceObj.optString("config");
                } else {
                    configStr = configObj.toString();
                }
                String menuId = BindingResolver.resolveString(context, sourceObj, content);
                CollectionMenu cm = new CollectionMenu((MenuWidthHolder) target, context, configStr, menuId, content);
                cm.attachMenu(target);
            }
        } else {
            throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + target);
        }
        return null;
    }
}
