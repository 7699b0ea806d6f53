/*
 * Builds and caches one process-wide ThemeResources that maps color, image and font names. A load
 * syncs the "themeUpdater" store item and seeds defaults from app string arrays. It then lays the
 * theme JSON over them, top-level keys first and then an "android" object that overrides them.
 * getTheme loads lazily under the class lock. resetTheme clears the cache and notifies listeners
 * so the next getTheme reloads. Failures are logged and fall back to defaults instead of
 * propagating.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.factory.DefaultContextFactory;
import se.lanteno.dynapp.host.ThemeReceiver;

public class ThemeManager {

    private static final String TAG = ThemeManager.class.getSimpleName();
    /**
     * The cached theme, where null means it has not been loaded yet or has been reset.
     */
    private static ThemeResources theme = null;
    private static String themeName = null;

    /**
     * If loadTheme throws, a plain default ThemeResources is returned without being cached, so the
     * next call tries loading again.
     */
    public static synchronized ThemeResources getTheme(Context context) {
        try {
            if (theme == null) {
                theme = loadTheme(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load theme", e);
            if (theme == null) {
                return new ThemeResources(context);
            }
        }
        return theme;
    }

    /**
     * The cache is cleared before listeners are notified, so a listener that calls getTheme gets a
     * freshly loaded theme.
     */
    public static void resetTheme(Context context) {
        synchronized (ThemeManager.class) {
            theme = null;
        }
        ThemeReceiver.notifyThemeChanged(context);
    }

    public static ThemeResources loadTheme(Context context) {
        ThemeResources resources = new ThemeResources(context, new DefaultContextFactory());

        // Runs before the store is opened and read.
        DynappDataStore.syncItem(context.getApplicationContext(), resources, "themeUpdater");
        DynappDataStore store = new DynappDataStore(context, "themeUpdater");

        // Defaults are loaded before the theme files, so any file entry with the same key replaces
        // the default through Map.put.
        loadDefaultResources(context, resources);
        return readThemeFiles(context, store, resources);
    }

    /**
     * The theme file name is "theme.json" unless root.json exists locally and names another under
     * "theme". Any failure while reading these files leaves resources holding only the defaults. A
     * missing "android" object makes getJSONObject throw, and that is ignored.
     */
    private static ThemeResources readThemeFiles(Context context, DynappDataStore store,
            ThemeResources resources) {
        try {
            String filename = "theme.json";
            if (store.existsLocally("root.json")) {
                JSONObject json = new JSONObject(store.readVerifiedString("root.json"));
                filename = json.optString("theme", filename);
            }
            JSONObject json = new JSONObject(store.readVerifiedString(filename));
            applyThemeJson(context, json, resources);
            try {
                json = json.getJSONObject("android");
                applyThemeJson(context, json, resources);
            } catch (JSONException e) {
                // Ignore
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to create theme: " + e.getLocalizedMessage() + ", using default theme.");
        }
        return resources;
    }

    /**
     * Each array entry is "name|value", split on the first '|' only, so values may contain '|'.
     * For example, "primary|#ff0000" maps "primary" to "#ff0000", and entries without '|' are
     * skipped. Font values are JSON. All three arrays sit in one try block, so a missing colors
     * array also skips images and fonts.
     */
    private static void loadDefaultResources(Context ctx, ThemeResources resources) {
        try {
            String[] colors = ctx.getResources().getStringArray(AppResources.Arrays.defaultColors);
            for (String item : colors) {
                String[] parts = item.split("\\|", 2);
                if (parts.length > 1) {
                    resources.getColorNames().put(parts[0], parts[1]);
                }
            }
            String[] images = ctx.getResources().getStringArray(AppResources.Arrays.defaultImages);
            for (String item : images) {
                String[] parts = item.split("\\|", 2);
                if (parts.length > 1) {
                    resources.getImageNames().put(parts[0], parts[1]);
                }
            }
            try {
                FontCache cache = new FontCache(ctx);
                String[] fonts = ctx.getResources().getStringArray(AppResources.Arrays.defaultFonts);
                for (String item : fonts) {
                    String[] parts = item.split("\\|", 2);
                    if (parts.length > 1) {
                        JSONObject json = new JSONObject(parts[1]);
                        resources.getFonts().put(parts[0], FontStyle.fromJson(ctx, cache, json));
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to load default fonts", e);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to load default fonts", e);
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Default theme not defined", e);
        }
    }


    /**
     * Only string values are taken for images and colors, and other value types are skipped. Every
     * font value must be an object; otherwise getJSONObject throws and the outer catch abandons
     * the remaining fonts, keeping entries already put. A new FontCache reads all font assets on
     * each call, which happens twice per load.
     */
    private static void applyThemeJson(Context context, JSONObject json, ThemeResources resources) {
        try {
            JSONObject images = json.optJSONObject("images");
            if (images != null) {
                for (Iterator<String> iter = images.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (images.get(key) instanceof String) {
                        resources.getImageNames().put(key, images.getString(key));
                    }
                }
            }

            JSONObject colors = json.optJSONObject("colors");
            if (colors != null) {
                for (Iterator<String> iter = colors.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (colors.get(key) instanceof String) {
                        resources.getColorNames().put(key, colors.getString(key));
                    }
                }
            }

            FontCache fontCache = new FontCache(context);
            JSONObject fonts = json.optJSONObject("fonts");
            if (fonts != null) {
                for (Iterator<String> iter = fonts.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    JSONObject fontJson = fonts.getJSONObject(key);
                    resources.getFonts().put(key, FontStyle.fromJson(context, fontCache, fontJson));
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Unable to create theme: " + e.getLocalizedMessage() + ", using default theme.");
        }
    }
}
