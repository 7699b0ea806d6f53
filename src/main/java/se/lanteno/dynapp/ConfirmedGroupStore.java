/*
 * Remembers which group ids have been confirmed, backed by the private preferences file
 * confirmed_groups_preference. A lazily created singleton holds an in-memory map read from that
 * file once. confirmGroup adds to the map and writes a true value, and isGroupConfirmed reads only
 * the map.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stores information about pre-confirmed group ids.
 * <p>Store as {@link SharedPreferences} keyed by group id.</p>
 */
public class ConfirmedGroupStore {

    private static ConfirmedGroupStore instance;
    private final Context appContext;
    private final Map<String, Object> confirmedGroups;

    private ConfirmedGroupStore(Context context) {
        appContext = context.getApplicationContext();
        final SharedPreferences prefs = context
            .getSharedPreferences("confirmed_groups_preference", Context.MODE_PRIVATE);
        confirmedGroups = (Map<String, Object>) prefs.getAll();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; it keeps the application
     * context.
     */
    private synchronized static ConfirmedGroupStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfirmedGroupStore(context);
        }
        return instance;
    }

    public static boolean isGroupConfirmed(Context context, String groupID) {
        return getInstance(context).hasConfirmation(groupID);
    }

    private boolean hasConfirmation(String groupID) {
        // Any stored non-null value counts as confirmed, including a false boolean.
        return confirmedGroups.get(groupID) != null;
    }

    public static void confirmGroup(Context context, String groupID) {
        getInstance(context).saveConfirmation(groupID);
    }

    private void saveConfirmation(String groupID) {
        confirmedGroups.put(groupID, true);
        appContext
            .getSharedPreferences("confirmed_groups_preference", Context.MODE_PRIVATE)
            .edit().putBoolean(groupID, true).apply();
    }
}
