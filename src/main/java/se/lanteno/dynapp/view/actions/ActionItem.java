/*
 * Holds one contact action as a raw value plus its type, and maps the type to a localized label
 * for display and to an action kind name for dispatch.
 */
package se.lanteno.dynapp.view.actions;

import android.content.Context;

import se.lanteno.dynapp.AppResources;

public class ActionItem {

    public enum ActionType {
        PHONE,
        MOBILE,
        WEB,
        EMAIL,
        ADDRESS,
        CUSTOM,
        ;
    }

    /**
     * The value is what gets displayed and dispatched; the type only selects the label and the
     * kind.
     */
    private String value;
    private ActionType type;

    public ActionItem(String value, ActionType type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public ActionType getType() {
        return type;
    }

    /**
     * CUSTOM has no case, so its label stays the empty string.
     */
    public String getLabel(Context context) {
        String label = "";
        switch (type) {
            case ADDRESS:
                label = context.getString(AppResources.StringIds.address);
                break;
            case EMAIL:
                label = context.getString(AppResources.StringIds.email);
                break;
            case MOBILE:
                label = context.getString(AppResources.StringIds.mobile);
                break;
            case PHONE:
                label = context.getString(AppResources.StringIds.phone);
                break;
            case WEB:
                label = context.getString(AppResources.StringIds.web);
                break;
        }
        return label;
    }

    /**
     * PHONE and MOBILE both map to the "phone" kind and ADDRESS maps to "directions", while CUSTOM
     * matches no case and leaves null.
     */
    public String getKind() {
        String kind = null;
        switch (getType()) {
            case PHONE:
                kind = "phone";
                break;
            case MOBILE:
                kind = "phone";
                break;
            case WEB:
                kind = "web";
                break;
            case EMAIL:
                kind = "email";
                break;
            case ADDRESS:
                kind = "directions";
                break;
        }
        return kind;
    }

}
