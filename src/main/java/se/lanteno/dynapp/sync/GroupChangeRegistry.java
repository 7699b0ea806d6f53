package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.ThemeUpdateListener;

/**
 * Helper class to manage updates on a group of resources. When syncService is used then broadcasts are sent with
 * resources that has been changed and resources that has been removed, that is then used to call the callback
 * for a specific group.
 */
public final class GroupChangeRegistry {
    private static final String logTag = GroupChangeRegistry.class.getName();
    /**
     * The action is the class name, shared by broadcastChanges and every registered receiver.
     * Delivery stays in-process through LocalBroadcastManager.
     */
    private static final IntentFilter changeFilter = new IntentFilter(logTag);
    private static final Map<String, GroupChangeReceiver> groupReceivers = new HashMap<>();
    private static final Queue<String> pendingRemovals = new ConcurrentLinkedQueue<>();
    /**
     * Set under the class lock in unregister and cleared by the drain thread once the queue is
     * empty.
     */
    private static boolean draining;

    /**
     * Sends a broadcast event with names of changed and removed items that has
     * happened in current SyncService transaction.
     *
     * @param context context to bind broadcast manger to
     * @param changed resources that were changed
     * @param removed resources that were removed
     */
    public static synchronized void broadcastChanges(Context context, String[] changed, String[] removed) {
        // Every registered group receiver gets every broadcast and filters it by its own resource
        // list.
        Intent changeIntent = new Intent(logTag);
        changeIntent.putExtra("changed", changed);
        changeIntent.putExtra("removed", removed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(changeIntent);
    }

    /**
     * Registers a change receiver for a specific group of resources.
     * A receiver already registered for the same group is unregistered.
     *
     * @param context context to bind broadcast manager to
     * @param listener listener to be notified
     * @param group name of group to notify for
     */
    public static synchronized void register(Context context, ThemeUpdateListener listener, String group) {
        GroupChangeReceiver changeReceiver = new GroupChangeReceiver(listener, group);
        // The new receiver is registered before the old one for the same group is unregistered.
        LocalBroadcastManager.getInstance(context).registerReceiver(changeReceiver, changeFilter);
        // only one receiver per group
        GroupChangeReceiver old = groupReceivers.put(group, changeReceiver);
        if (old != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(old);
        }
    }

    /**
     * Unregisters and removes the group receiver for specific group.
     *
     * @param context the context currently used
     * @param group group name to remove. If null it will be ignored.
     */
    public static synchronized void unregister(final Context context, String group) {
        // Only a group that had a receiver gets its stored resource list queued for removal.
        GroupChangeReceiver changeReceiver = groupReceivers.remove(group);
        if (changeReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(changeReceiver);
            pendingRemovals.offer(group);
            // At most one drain thread runs at a time. Later removals join the queue it is already
            // draining.
            if (!draining) {
                // start a single background consumer for the removal queue
                draining = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        drainPendingRemovals(context);
                    };
                }).start();
            }
        }
    }

    private static void drainPendingRemovals(Context context) {
        if (context != null) {
            for (String group = null;; group = null) {
                try {
                    group = pendingRemovals.poll();
                } catch (NoSuchElementException ex) {
                    Log.e(logTag, "Concurrency issue.", ex);
                }
                if (group == null) {
                    synchronized (GroupChangeRegistry.class) {
                        if (pendingRemovals.isEmpty()) {
                            draining = false;
                            break;
                        }
                    }
                    continue;
                }
                // commit() writes synchronously, and this runs on the drain thread rather than the
                // caller's.
                getPreferences(context).edit().remove(group).commit();
            }
        } else {
            Log.w(logTag, "Can not remove with null context!");
        }
    }

    /**
     * Cleans out previously used group resources that have no registered receiver.
     *
     * @param context context to use
     */
    public static synchronized void pruneStaleGroups(Context context) {
        // Removes stored lists for every group without an entry in groupReceivers. Keys are
        // collected first and then removed in a single edit.
        Iterator<? extends Map.Entry<String, ?>> entryIterator = getPreferences(context).getAll().entrySet().iterator();
        ArrayList<String> deadGroups = new ArrayList<>();
        while (entryIterator.hasNext()) {
            String group = entryIterator.next().getKey();
            if (!groupReceivers.containsKey(group)) {
                deadGroups.add(group);
            }
        }
        SharedPreferences.Editor edit = getPreferences(context).edit();
        for (String group : deadGroups) {
            edit.remove(group);
        }
        edit.commit();
    }

    /**
     * Notifies resources for a specific group.
     *
     * @param context context to use
     * @param group name of group to use
     * @param resources resources serialized as a JSON array
     */
    public static void notifyGroupChanged(Context context, String group, String resources) {
        PendingGroupWriter.enqueue(context, group, resources);
    }

    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("group-change-registry", Context.MODE_PRIVATE);
    }

    protected static Set<String> parseGroupResources(String serializedArray) {
        Set<String> result = new HashSet<>();
        // Null or malformed JSON gives an empty set, so the group's receiver never matches.
        if (serializedArray != null) {
            try {
                JSONArray arrayResult = new JSONArray(serializedArray);
                for (int i = 0; i < arrayResult.length(); i++) {
                    result.add(arrayResult.getString(i));
                }
            } catch (JSONException ex) {
                Log.w(logTag, "Failed to unmarshal group resources: " + serializedArray, ex);
            }
        }
        return result;
    }
}
