package se.lanteno.dynapp;

import org.json.JSONObject;

/**
 * How a screen shows its action bar, from the view config key {@code "actionbarstyle"}:
 * "hidden" hides it, "flat" shows it without elevation, anything else is the default bar.
 */
public enum ActionBarStyle {
    DEFAULT, FLAT, HIDDEN;

    public static ActionBarStyle fromJson(JSONObject viewConfig) {
        String style = viewConfig != null ? viewConfig.optString("actionbarstyle") : "";
        if ("hidden".equalsIgnoreCase(style)) {
            return HIDDEN;
        } else if ("flat".equalsIgnoreCase(style)) {
            return FLAT;
        }
        return DEFAULT;
    }
}
