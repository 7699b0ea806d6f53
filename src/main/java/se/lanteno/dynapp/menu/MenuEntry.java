/*
 * One menu item parsed from JSON. The constructor resolves icon, title and subtitle through
 * BindingResolver at parse time, keeps the action-related strings raw, and reads an optional
 * badge. buildAction later passes those strings with a context to Action.Builder, together with a
 * screen affinity from the caller. parseList builds a list from a JSON array, and canExecute
 * builds and performs the action in one call.
 */
package se.lanteno.dynapp.menu;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.binder.BindingResolver;

public class MenuEntry {

    private static final String TAG = MenuEntry.class.getSimpleName();

    private String icon;
    private String title;
    private String subtitle;
    private String action;
    private String parameter;
    private String config;
    private String content;
    private String affinity;
    private String confirm;
    private String target;
    private String statistics;
    private BadgeType badgeType;
    private String badgeValue;
    private String badgeOverride;

    /**
     * Elements that are not JSON objects are logged and skipped, so the list can be shorter than
     * the array and positions can differ from array indexes; an empty array gives an empty list.
     */
    public static List<MenuEntry> parseList(Context context, JSONArray array) {
        List<MenuEntry>  menuItems = new ArrayList<MenuEntry>();
        for(int i=0; i<array.length();i++) {
            try{
                JSONObject item = array.getJSONObject(i);
                menuItems.add(new MenuEntry(context, item));
            } catch (JSONException ex) {
                Log.e(TAG, "Unable to parse menu item", ex);
            }
        }
        return menuItems;
    }

    public MenuEntry(Context context, JSONObject json) {
        // Bindings are resolved once here; a changed value shows only after the entries are parsed
        // again.
        this.icon = BindingResolver.resolveString(context, json.optString("icon"), null);
        this.title = BindingResolver.resolveString(context, json.optString("title"), null);
        this.subtitle = BindingResolver.resolveString(context, json.optString("subtitle"), null);
        // action and parameter become "" when missing, while the keys below become null;
        // MenuItemAdapter treats an empty action as a disabled row.
        this.action = json.optString("action");
        this.parameter = json.optString("parameter");
        this.config = json.optString("config", null);
        this.content = json.optString("content", null);
        this.affinity = json.optString("affinity", null);
        this.confirm = json.optString("confirm", null);
        this.target = json.optString("target", null);
        this.statistics = json.optString("statistics", null);
        JSONObject badge = json.optJSONObject("badge");
        if (badge != null) {
            this.badgeType = BadgeType.fromString(badge.optString("type"));
            // Missing value or override keys give "", so any badge object leaves a non-null
            // badgeValue.
            this.badgeValue = badge.optString("value");
            this.badgeOverride = badge.optString("override");
        }
        else {
            // With no badge object badgeValue stays null, which makes hasBadge false.
            this.badgeType = BadgeType.NONE;
        }
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAction() {
        return action;
    }

    /**
     * Example: a badge object with only a type gives badgeValue "", so the result then depends
     * only on fromString returning non-null for that type.
     */
    public boolean hasBadge() {
        return badgeType != null && badgeValue != null;
    }

    public BadgeType getBadgeType() {
        return badgeType;
    }

    public String getBadgeValue() {
        return badgeValue;
    }

    public String getBadgeOverride() {
        return badgeOverride;
    }

    /**
     * The preferredAffinity argument becomes the fallback affinity; the entry's own affinity
     * string is set as the affinity.
     */
    public Action buildAction(Context context, ScreenType preferredAffinity) {
        return new Action.Builder()
                .setTitle(title)
                .setAction(context, action, null)
                .setParameter(context, parameter, null)
                .setConfiguration(context, config, null)
                .setFallbackAffinity(preferredAffinity)
                .setConfirm(context, confirm)
                .setTarget(context, target, null)
                .setStatistics(context, statistics, null)
                .setContent(context, content, null)
                .setAffinity(context, affinity, null)
                .build(context);
    }

    /**
     * Unlike the overload above, the given preferredAffinity replaces the entry's affinity string.
     */
    public Action buildAction(Context context, ScreenType fallbackAffinity, ScreenType preferredAffinity) {
        return new Action.Builder()
                .setTitle(title)
                .setAction(context, action, null)
                .setParameter(context, parameter, null)
                .setConfiguration(context, config, null)
                .setFallbackAffinity(fallbackAffinity)
                .setConfirm(context, confirm)
                .setContent(context, content, null)
                .setTarget(context, target, null)
                .setStatistics(context, statistics, null)
                .setAffinity(preferredAffinity)
                .build(context);
    }

    /**
     * This performs the action rather than only checking it; the result is whatever perform
     * returns.
     */
    public boolean canExecute(Context context, ScreenType fallbackAffinity) {
        return buildAction(context, fallbackAffinity).perform(context);
    }
}
