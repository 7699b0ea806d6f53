/*
 * Receives local broadcasts about read-state changes and passes on only the keys registered as
 * badges, through three abstract callbacks. Keys go into two sets, unread keys and item keys,
 * either directly or by resolving bindings from a button's JSON against content nodes. Nothing
 * arrives until register is called with a context, and unregister undoes it. Three actions are
 * handled: a JSON array of changed unread keys, a single changed item key, and a string array of
 * changed item keys.
 */
package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public abstract class BadgeReceiver extends BroadcastReceiver {

    private static final String TAG = BadgeReceiver.class.getSimpleName();
    /**
     * Tracks registration so that repeated register or unregister calls hit LocalBroadcastManager
     * at most once each way.
     */
    private boolean registered = false;

    /**
     * Matched against the ACTION_CHANGED payload, while itemBadgeKeys is matched against both
     * item-state actions; neither set is synchronized.
     */
    private Set<String> unreadBadgeKeys = new HashSet<String>();
    private Set<String> itemBadgeKeys = new HashSet<String>();

    /**
     * Each callback gets only the changed keys that are also registered badge keys, and is never
     * called with an empty set.
     */
    public abstract void onUnreadKeysChanged(Set<String> keys);
    public abstract void onItemKeyChanged(String key);
    public abstract void onItemKeysChanged(Set<String> keys);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ReadStateManager.ACTION_CHANGED.equals(intent.getAction())) {
            if (intent.hasExtra(ReadStateManager.CHANGED)) {
                try {
                    // The extra holds a JSON array string that is intersected with the unread
                    // keys, e.g. changed ["a","b"] with keys {"b","c"} yields {"b"}.
                    JSONArray array = new JSONArray(intent.getStringExtra(ReadStateManager.CHANGED));
                    Set<String> changed = JsonUtils.toStringSet(array);
                    changed.retainAll(unreadBadgeKeys);

                    if (changed.size() > 0) {
                        onUnreadKeysChanged(changed);
                    }
                } catch (JSONException e) {
                    // A malformed payload is logged and the broadcast is dropped.
                    Log.e(TAG, "Failed to parse intent extras", e);
                }
            }
        } else if (ReadStateManager.ACTION_ITEM_STATE_CHANGED.equals(intent.getAction())) {
            if (intent.hasExtra(ReadStateManager.EXTRA_ITEM)) {
                String changed = intent.getStringExtra((ReadStateManager.EXTRA_ITEM));
                // A null or empty item key is ignored even when the extra is present.
                if (!TextUtils.isEmpty(changed)) {
                    if (itemBadgeKeys.contains(changed)) {
                        onItemKeyChanged(changed);
                    }
                }
            }
        } else if (ReadStateManager.ACTION_MULTIPLE_ITEMS_STATE_CHANGED.equals(intent.getAction())) {
            if (intent.hasExtra(ReadStateManager.EXTRA_MULTIPLE_ITEMS)) {
                //Wrap in hashset so we are able to use retainAll
                Set<String> items = new HashSet<String>();
                items.addAll(Arrays.asList(intent.getStringArrayExtra(ReadStateManager.EXTRA_MULTIPLE_ITEMS)));
                items.retainAll(itemBadgeKeys);

                if (items.size() > 0) {
                    onItemKeysChanged(items);
                }
            }
        }
    }

    public void register(Context context) {
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter(ReadStateManager.ACTION_CHANGED);
            intentFilter.addAction(ReadStateManager.ACTION_ITEM_STATE_CHANGED);
            intentFilter.addAction(ReadStateManager.ACTION_MULTIPLE_ITEMS_STATE_CHANGED);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
            registered = true;
        }
    }

    public void addUnreadKey(String key) {
        unreadBadgeKeys.add(key);
    }

    public void addItemKey(String key) {
        itemBadgeKeys.add(key);
    }

    /**
     * Replaces both sets with new empty ones, so keys must be added again before any further
     * callbacks fire.
     */
    public void clearKeys() {
        unreadBadgeKeys = new HashSet<String>();
        itemBadgeKeys = new HashSet<String>();
    }

    public void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    /**
     * For each child of the array, resolves the "type" and "value" bindings of the button's
     * "itembadge" object against that child. UNREAD_COUNT adds the value to the unread keys, ITEM
     * adds it to the item keys, and any other type is skipped. Keys are only added here, never
     * removed.
     */
    public void updateItemBadges(Context context, JSONObject buttonSource, ContentArray array) {
        if (buttonSource != null) {
            JSONObject buttonObject = buttonSource.optJSONObject("itembadge");
            if (buttonObject != null) {
                 if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        ContentNode child = array.getItem(i);
                        BadgeType resolvedType = BadgeType.fromString(BindingResolver.resolveString(context, buttonObject.optString("type"), child));
                        if (BadgeType.UNREAD_COUNT.equals(resolvedType)) {
                            String unreadKey = BindingResolver.resolveString(context, buttonObject.optString("value"), child);
                            if (!TextUtils.isEmpty(unreadKey)) {
                                addUnreadKey(unreadKey);
                            }
                        } else if (BadgeType.ITEM.equals(resolvedType)) {
                            String itemKey = BindingResolver.resolveString(context, buttonObject.optString("value"), child);
                            if (!TextUtils.isEmpty(itemKey)) {
                                addItemKey(itemKey);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * "value" may be a JSON array or a single string. getJSONArray throws on a non-array, and the
     * catch then resolves it as one key. For example, ["x","y"] gives two unread keys and "x"
     * gives one.
     */
    public void updateBadgesFromArray(Context context, JSONObject buttonSource, ContentNode source) {
        if (buttonSource != null  && buttonSource.has("value")) {
            Set<String> resolvedValues;
            try {
                JSONArray valuesArray = buttonSource.getJSONArray("value");
                resolvedValues = new HashSet<String>();
                for (int j = 0; j < valuesArray.length(); j++) {
                    resolvedValues.add(BindingResolver.resolveString(context, valuesArray.optString(j), source));
                }
            } catch (JSONException e) { //Not an array, create single member set
                resolvedValues = SetUtils.setOf(new String[] { BindingResolver.resolveString(context, buttonSource.optString("value"), source) });
            }
            for (String key : resolvedValues) {
                addUnreadKey(key);
            }
        }
    }
}
