package se.lanteno.dynapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.ThemeUpdateListener;

/**
 * Change receiver that listens for broadcasts from a specific group. A list of names is fetched
 * from shared preferences which is then matched against modified and removed resources.
 */
public final class GroupChangeReceiver extends BroadcastReceiver {
    private static final String logTag = GroupChangeReceiver.class.getName();
    private final ThemeUpdateListener listener;
    private final String groupName;

    /**
     * Creates a new instance for a specific group. This group is then used to select resource names to match.
     *
     * @param listener the listener instance to call back
     * @param group the name of the group to match
     */
    public GroupChangeReceiver(ThemeUpdateListener listener, String group) {
        this.listener = listener;
        this.groupName = group;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The list is read on each broadcast, so resources stored later for the group apply
        // without registering again.
        String serializedResources = GroupChangeRegistry.getPreferences(context).getString(groupName, null);
        Set<String> resources = GroupChangeRegistry.parseGroupResources(serializedResources);
        String[] changed = intent.getStringArrayExtra("changed");
        // The listener is called at most once per broadcast, however many names match, and changed
        // names are checked before removed ones.
        if (changed != null) {
            for (int i = 0; i < changed.length; i++) {
                if (resources.contains(changed[i])) {
                    notifyListener();
                    return;
                }
            }
        }
        String[] removed = intent.getStringArrayExtra("removed");
        if (removed != null) {
            for (int i = 0; i < removed.length; i++) {
                if (resources.contains(removed[i])) {
                    notifyListener();
                    return;
                }
            }
        }
    }

    private void notifyListener() {
        // Listener exceptions are logged and not passed back into the broadcast dispatch.
        try {
            listener.onThemeUpdated(groupName);
        } catch (Exception ex) {
            Log.w(logTag, "Failure occurred when onGroupChanged was called.", ex);
        }
    }
}
