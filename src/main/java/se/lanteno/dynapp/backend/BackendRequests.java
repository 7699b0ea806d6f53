package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.view.auth.ResultType;

/**
 * Starts GET and POST requests on BackendService, whose reply is broadcast to the given reply
 * action (see RawResultReceiver, BackendResultReceiver), and completes the "backends"
 * configuration with the app's data objects backend.
 */
public class BackendRequests {

    private static final String TAG = BackendRequests.class.getSimpleName();

    static final String EXTRA_PATH = "se.lanteno.dynapp-path";
    static final String EXTRA_BACKEND = "se.lanteno.dynapp-backend";
    /** The backend WebBridge sends data objects to. */
    static final String DATA_OBJECTS = "dataobjects";

    public static void startGet(Context context, String path, String replyAction, String backendId, ResultType resultType) {
        startGet(context, path, replyAction, backendId, resultType, null);
    }

    /**
     * @param cache {"max-age","stale-if-error","stale-while-revalidate"} in seconds, or null
     */
    public static void startGet(Context context, String path, String replyAction, String backendId, ResultType resultType, JSONObject cache) {
        Intent intent = createIntent(context, "se.lanteno.dynapp-get", path, replyAction, backendId, resultType);
        if (cache != null) {
            intent.putExtra("se.lanteno.dynapp-cacheConfig", cache.toString());
        }
        context.startService(intent);
    }

    public static void startPost(Context context, String path, JSONObject body, String replyAction, String backendId, ResultType resultType) {
        Intent intent = createIntent(context, "se.lanteno.dynapp-post", path, replyAction, backendId, resultType);
        intent.putExtra("se.lanteno.dynapp-body", body != null ? body.toString() : null);
        context.startService(intent);
    }

    private static Intent createIntent(Context context, String action, String path, String replyAction, String backendId, ResultType resultType) {
        Intent intent = new Intent(context, BackendService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_BACKEND, backendId);
        intent.putExtra("se.lanteno.dynapp-tag", replyAction);
        intent.putExtra("returnType", resultType);
        return intent;
    }

    /**
     * Backends of type "dynappdataobject" that name no "url" get the app's data objects URL.
     */
    public static JSONObject fillDefaultUrls(Context context, JSONObject backends) {
        if (backends != null) {
            Iterator<String> names = backends.keys();
            while (names.hasNext()) {
                JSONObject backend = backends.optJSONObject(names.next());
                if (backend != null && "dynappdataobject".equals(backend.optString("type")) && !backend.has("url")) {
                    try {
                        backend.put("url", dataObjectsUrl(context));
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not set data objects url", e);
                    }
                }
            }
        }
        return backends;
    }

    /**
     * Adds the "dataobjects" backend (the app's data objects on its own server, with the app's
     * credentials) unless the configuration names one; a null configuration becomes one that
     * holds only it.
     */
    public static JSONObject addDefaultBackends(Context context, JSONObject backends) {
        if (backends == null) {
            backends = new JSONObject();
        }
        if (!backends.has(DATA_OBJECTS)) {
            try {
                backends.put(DATA_OBJECTS, new JSONObject().put("url", dataObjectsUrl(context)).put("type", "dynappdataobject"));
            } catch (JSONException e) {
                Log.e(TAG, "Could not add the data objects backend", e);
            }
        }
        return backends;
    }

    private static String dataObjectsUrl(Context context) {
        return AppConfig.loadFromAssets(context).getDataObjectUrl("");
    }

    /**
     * The uri with the values of params as its query, form-encoded in UTF-8:
     * ("http://h/p", {"a":"1 2"}) gives "http://h/p?a=1+2"; "&" joins an existing query.
     */
    public static String appendQuery(String uri, JSONObject params) {
        StringBuilder result = new StringBuilder(uri);
        String separator = uri.contains("?") ? "&" : "?";
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                result.append(separator).append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(params.optString(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            separator = "&";
        }
        return result.toString();
    }
}
