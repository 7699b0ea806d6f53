/*
 * Keeps the system window top inset in a static field and persists it in private preferences so it
 * survives restarts. Changes are announced through a local broadcast that InsetReceiver listens
 * for. Until loadTopInset or updateTopInset runs, getTopInset returns 0.
 */
package se.lanteno.dynapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

public class SystemUiInsets {
    private static final String PERSISTED_WINDOWS_PREFS = "persisted_system_ui";
    private static final String PERSISTED_TOP_INSET = "top_inset";
    public static final String ACTION_TOP_INSET_UPDATED = SystemUiInsets.class.getName() + ".SYSTEM_WINDOW_INSET_TOP_UPDATED";

    private static int topInset;

    public static void loadTopInset(Context context) {
        SharedPreferences persistedWindows = context.getSharedPreferences(PERSISTED_WINDOWS_PREFS, Context.MODE_PRIVATE);
        int storedInset = persistedWindows.getInt(PERSISTED_TOP_INSET, 0);
        setTopInset(storedInset);
    }

    private static void setTopInset(int topInset) {
        SystemUiInsets.topInset = topInset;
    }

    private static void persistTopInset(Context context, int topInset) {
        SharedPreferences persistedWindows = context.getSharedPreferences(PERSISTED_WINDOWS_PREFS, Context.MODE_PRIVATE);
        // apply writes in the background. The static field is already updated, so readers in this
        // process see the new value at once.
        persistedWindows.edit().putInt(PERSISTED_TOP_INSET, topInset).apply();
    }

    private static void broadcastInsetUpdate(Context context) {
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(ACTION_TOP_INSET_UPDATED);
        local.sendBroadcast(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void updateTopInset(Context context, int newTopInset) {
        // Only a real change is stored and broadcast, so repeated calls with the same inset send
        // nothing.
        if (topInset != newTopInset) {
            setTopInset(newTopInset);
            persistTopInset(context, newTopInset);
            broadcastInsetUpdate(context);
        }
    }

    public static int getTopInset() {
        return topInset;
    }
}
