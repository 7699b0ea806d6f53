package se.lanteno.dynapp.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.layout.LayoutAttributes;
import se.lanteno.dynapp.content.ContentArray;

/**
 * Reads the common keys of screen and cell configs: {@code contentprovider}, {@code itemcontentkey},
 * {@code gravity}, {@code vertical}, {@code quality}, cell keys and nested configs.
 */
public class CellConfigUtils {

    private static final String TAG = CellConfigUtils.class.getSimpleName();
    private static final int DEFAULT_QUALITY = 80;

    /**
     * A quality of 0-100: a number (clamped), or "low" (20), "medium" (60), "high" (100); anything
     * else gives 80.
     */
    public static int parseQuality(String quality) {
        if (TextUtils.isEmpty(quality)) {
            return DEFAULT_QUALITY;
        }
        String value = quality.trim().toLowerCase();
        if ("low".equals(value)) {
            return 20;
        } else if ("medium".equals(value)) {
            return 60;
        } else if ("high".equals(value)) {
            return 100;
        }
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return DEFAULT_QUALITY;
        }
    }

    /** The Gravity of {@code "gravity"}, space-separated words as a cell's "position" takes them. */
    public static int parseGravity(JSONObject config) {
        return LayoutAttributes.parseGravity(config != null ? config.optString("gravity") : null);
    }

    /** The orientation of a layout's column row: VERTICAL when {@code "vertical": true}. */
    public static int parseVerticalFlag(JSONObject config) {
        return config != null && config.optBoolean("vertical", false) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    /** The orientation of the views within a column, across the column row. */
    public static int parseHorizontalFlag(JSONObject config) {
        return parseVerticalFlag(config) == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    /** The named content provider, or null. */
    public static String parseContentProvider(JSONObject config) {
        String provider = config != null ? config.optString("contentprovider", null) : null;
        return TextUtils.isEmpty(provider) ? null : provider;
    }

    public static String parseItemContentKey(JSONObject config) {
        return config != null ? config.optString("itemcontentkey", "items") : "items";
    }

    /** A "config-" data item or inline JSON; null when empty or unreadable. */
    public static JSONObject loadCellConfig(DynappDataStore dataStore, String config) {
        if (TextUtils.isEmpty(config)) {
            return null;
        }
        try {
            if (config.startsWith("config-")) {
                return dataStore.existsLocally(config) ? new JSONObject(dataStore.readVerifiedString(config)) : null;
            }
            return new JSONObject(config);
        } catch (IOException e) {
            Log.e(TAG, "Could not read config " + config, e);
        } catch (JSONException e) {
            Log.e(TAG, "Not a config: " + config, e);
        }
        return null;
    }

    /**
     * The cell keys the layout's {@code key} gives the items: one key, or, for a binding, each
     * distinct key it resolves to, in item order.
     */
    public static List<String> resolveItemLabels(Context context, ContentArray items, JSONObject layout, String key) {
        List<String> labels = new ArrayList<String>();
        String value = layout != null ? layout.optString(key) : null;
        if (TextUtils.isEmpty(value)) {
            return labels;
        }
        JSONObject source = BindingResolver.parseSource(value);
        boolean literal = source == null || "literal".equals(source.optString("type"));
        if (literal) {
            labels.add(source != null ? source.optString("value", value) : value);
            return labels;
        }
        for (int i = 0; items != null && i < items.size(); i++) {
            String label = BindingResolver.resolveString(context, source, items.getItem(i));
            if (!TextUtils.isEmpty(label) && !labels.contains(label)) {
                labels.add(label);
            }
        }
        return labels;
    }
}
