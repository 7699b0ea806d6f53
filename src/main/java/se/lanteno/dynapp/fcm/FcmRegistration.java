/*
 * Static helpers that hold push registration state: whether FCM auto-init is on, whether push is
 * enabled in root.json, the current FCM token, and whether this installation is registered with
 * the app server. The token is kept in the private preferences "dynapp.fcm.preferences" and
 * mirrored in a static cache, which loadToken fills lazily. storeToken and clearToken keep the
 * cache and the preferences in step. The registered flag is read from preferences on every call
 * and is not cached.
 */
package se.lanteno.dynapp.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.resources.LayoutResources;

public class FcmRegistration {
    /**
     * Null means either not loaded yet or no token stored; loadToken rereads preferences whenever
     * it is null.
     */
    private static String cachedToken = null;

    public static void initFcm(Context context) {
        String apiKey = context.getString(LayoutResources.string.google_api_key);
        String appId = context.getString(LayoutResources.string.google_app_id);
        // When either resource equals "OVERRIDE ME", only a log line is written and FCM auto-init
        // is left unchanged.
        if ("OVERRIDE ME".equals(apiKey) || "OVERRIDE ME".equals(appId)) {
            timber.log.Timber.i("You need to override google_api_key and google_app_id in order to enable FCM.");
            return;
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    public static boolean isFcmAvailable() {
        // Availability is the auto-init flag, so this is true only once that flag has been
        // enabled, as initFcm does.
        return FirebaseMessaging.getInstance().isAutoInitEnabled();
    }

    public static boolean isPushEnabled(Context context) {
        DynappDataStore appData = new DynappDataStore(context);
        // Defaults to true: a missing "registerpush" key, an unreadable root.json or invalid JSON
        // all count as enabled.
        boolean pushEnabled = true;
        try {
            JSONObject config = new JSONObject(appData.readVerifiedString(
                    "root.json"));
            pushEnabled = config.optBoolean("registerpush", true);

        } catch (JSONException e) {
            timber.log.Timber.i(e, "Could not resolve root configuration.");
        } catch (IOException e) {
            timber.log.Timber.e(e, "Failed to read root configuration.");
        }
        return pushEnabled;
    }

    public static boolean hasTokenChanged(Context context, String token) {
        loadToken(context);
        // A null token never counts as changed. A non-null token counts as changed when nothing is
        // stored, as with the first token on a fresh install.
        return (token != null && !token.equals(cachedToken));
    }

    public static void storeToken(Context context, String token) {
        // A null or empty token removes the stored one from both the cache and the preferences.
        if (TextUtils.isEmpty(token)) {
            clearToken(context);
        } else {
            // The write is skipped when the token matches the cache; legacy preferences are
            // deleted either way.
            if (!token.equals(cachedToken)) {
                saveToken(context, token);
            }
            deleteLegacyPrefs(context);
        }
    }

    public static String getToken(Context context) {
        loadToken(context);
        return cachedToken;
    }

    public static boolean isRegistered(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("registered", false);
    }

    public static void setRegistered(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("registered", value).apply();
    }

    private static void saveToken(Context context, String token) {
        cachedToken = token;
        SharedPreferences prefs = context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE);
        prefs.edit().putString("token", cachedToken).apply();
    }

    private static void clearToken(Context context) {
        cachedToken = null;
        SharedPreferences prefs = context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE);
        prefs.edit().remove("token").apply();
    }

    private static void loadToken(Context context) {
        // Preferences are read only when the cache is empty, so once the cache is set it takes
        // precedence over the stored value.
        if (cachedToken == null) {
            SharedPreferences prefs = context.getSharedPreferences("dynapp.fcm.preferences", Context.MODE_PRIVATE);
            cachedToken = prefs.getString("token", null);
        }
    }

    private static void deleteLegacyPrefs(Context context) {
        // API 24 and later can delete preferences by name; older versions delete the backing XML
        // file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences("GCMHelper");
        } else {
            File file = legacyPrefsFile(context);
            if (file != null && file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private static File legacyPrefsFile(Context context) {
        // Builds the path data/data/<package name>/shared_prefs and creates those directories if
        // absent; the file GCMHelper.xml inside it is the target.
        File root = new File("data" + File.separator + "data" + File.separator +
                context.getPackageName() + File.separator + "shared_prefs");
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        return new File(root, "GCMHelper.xml");
    }
}
