/*
 * Keeps the names of stored apps as the "apps" string set in private "appstore" preferences and
 * maps each name to a directory under the files dir. Adding or removing a name writes the set back
 * and then calls every registered listener, but only when the set really changed. Listeners live
 * in a static set and run on the thread that made the change.
 */
package se.lanteno.volvocars.event;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AppStore {

    /**
     * Holds strong references until removeListener; being a HashSet, adding one listener twice
     * registers it once.
     */
    private static HashSet<AppChangeListener> listeners = new HashSet<AppChangeListener>();

    public static File getAppDataDir(Context context, String appName) {
        File dir = context.getFilesDir();
        // The name is joined as given, e.g. "demo" gives files/dynapp/apps/demo/data; the action
        // handlers check the canonical path before using it.
        return new File(dir, "dynapp/apps/" + appName + "/data");
    }

    public static File getAppDir(Context context, String appName) {
        File dir = context.getFilesDir();
        return new File(dir, "dynapp/apps/" + appName);
    }

    @SuppressWarnings("deprecation")
    public static void addApp(Context c, String appName) {
        SharedPreferences prefs = c.getSharedPreferences("appstore",
                Context.MODE_PRIVATE);

        // Copy the set, the instance returned by the preferences must not be modified.
        Set<String> apps = new HashSet<String>(prefs.getStringSet("apps", new HashSet<String>()));
        // A name already present changes nothing and notifies no one; commit writes synchronously
        // before listeners run.
        if (!apps.contains(appName)) {
            apps.add(appName);
            prefs.edit().putStringSet("apps", apps).commit();
            notifyListeners();
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeApp(Context c, String appName) {
        SharedPreferences prefs = c.getSharedPreferences("appstore",
                Context.MODE_PRIVATE);

        // Copy the set, the instance returned by the preferences must not be modified.
        Set<String> apps = new HashSet<String>(prefs.getStringSet("apps", new HashSet<String>()));
        if (apps.contains(appName)) {
            apps.remove(appName);
            prefs.edit().putStringSet("apps", apps).commit();
            notifyListeners();
        }
    }

    @SuppressWarnings("deprecation")
    public static Set<String> getAppNames(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("appstore",
                Context.MODE_PRIVATE);

        return prefs.getStringSet("apps", new HashSet<String>());
    }

    private static void notifyListeners() {
        for (AppChangeListener list : listeners) {
            list.onAppsChanged();
        }
    }

    public static void addListener(AppChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(AppChangeListener listener) {
        listeners.remove(listener);
    }

}
