package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which items the user has read and the unread count of each counted key, on the device,
 * and tells the badges ({@link BadgeReceiver}) by local broadcast when they change.
 */
public class ReadStateManager {

    /** Unread counts changed; {@link #CHANGED} holds the keys as a JSON array string. */
    public static final String ACTION_CHANGED = "se.lanteno.dynapp.readstate.CHANGED";
    public static final String CHANGED = "se.lanteno.dynapp.readstate.changed";
    /** One item was marked read or unread; {@link #EXTRA_ITEM} holds its key. */
    public static final String ACTION_ITEM_STATE_CHANGED = "se.lanteno.dynapp.readstate.ITEM_STATE_CHANGED";
    public static final String EXTRA_ITEM = "se.lanteno.dynapp.readstate.item";
    /** Several items were marked read; {@link #EXTRA_MULTIPLE_ITEMS} holds their keys (String[]). */
    public static final String ACTION_MULTIPLE_ITEMS_STATE_CHANGED = "se.lanteno.dynapp.readstate.MULTIPLE_ITEMS_STATE_CHANGED";
    public static final String EXTRA_MULTIPLE_ITEMS = "se.lanteno.dynapp.readstate.items";

    private static ReadStateManager instance;

    private final Context context;
    private final SharedPreferences readItems;
    private final SharedPreferences counts;

    private ReadStateManager(Context context) {
        this.context = context;
        this.readItems = context.getSharedPreferences("readstate_items", Context.MODE_PRIVATE);
        this.counts = context.getSharedPreferences("readstate_counts", Context.MODE_PRIVATE);
    }

    public static synchronized ReadStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReadStateManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isRead(String item) {
        return readItems.getBoolean(item, false);
    }

    public int getUnreadCount(String key) {
        return counts.getInt(key, 0);
    }

    public void markRead(String item) {
        readItems.edit().putBoolean(item, true).apply();
        sendItemChanged(item);
    }

    public void markUnread(String item) {
        readItems.edit().remove(item).apply();
        sendItemChanged(item);
    }

    public void markItemsRead(Set<String> items) {
        SharedPreferences.Editor editor = readItems.edit();
        for (String item : items) {
            editor.putBoolean(item, true);
        }
        editor.apply();
        Intent intent = new Intent(ACTION_MULTIPLE_ITEMS_STATE_CHANGED);
        intent.putExtra(EXTRA_MULTIPLE_ITEMS, items.toArray(new String[items.size()]));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Sets the unread count of a key back to zero. */
    public void resetCount(String key) {
        counts.edit().remove(key).apply();
        Set<String> keys = new HashSet<String>();
        keys.add(key);
        Intent intent = new Intent(ACTION_CHANGED);
        intent.putExtra(CHANGED, new JSONArray(keys).toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendItemChanged(String item) {
        Intent intent = new Intent(ACTION_ITEM_STATE_CHANGED);
        intent.putExtra(EXTRA_ITEM, item);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
