/*
 * Process-wide registry of backend definitions. They are read from a verified root.json that
 * points to a backends file, then completed with default URLs and default backends. A single
 * lazily created instance holds the application context and reloads the configuration whenever the
 * theme is updated. dispatchRequest turns screen content into a request body, looks up the named
 * backend, wraps it in an AuthRequirement and runs it as a BackendRequestTask with a timeout.
 * createBackend gives callers the AuthRequirement alone.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.view.auth.AuthRequirement;

public class BackendRegistry implements ThemeUpdateListener {

    private static final String TAG = BackendRegistry.class.getSimpleName();
    /**
     * Identifies this instance to DynappDataStore, both when syncing and when reading
     * configuration.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private static BackendRegistry instance = null;

    private final Context context;

    private JSONObject backendsConfig;

    protected BackendRegistry(Context context) {
        // Keeps the application context so the singleton does not hold on to a shorter-lived
        // context passed by the first caller.
        this.context = context.getApplicationContext();
        // Passes itself to the data store with its instanceId before the first load;
        // loadConfiguration then reads through a store built with the same id.
        DynappDataStore.syncItem(this.context, this, instanceId);
        loadConfiguration();
    }

    /**
     * Creates the single instance on the first call; later calls ignore their context argument.
     */
    public static BackendRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new BackendRegistry(context);
        }
        return instance;
    }

    private void loadConfiguration() {
        DynappDataStore ds = new DynappDataStore(context, instanceId);

        // Cleared first so a failed reload does not keep the previous configuration.
        backendsConfig = null;

        JSONObject rootConfig;
        try {
            rootConfig = new JSONObject(ds.readVerifiedString("root.json"));
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Could not access root configuration", e);
            // Without a readable root.json the method returns early. backendsConfig stays null,
            // the defaults are skipped, and later requests log "No backends present.".
            return;
        }

        try {
            String backendPath = rootConfig.getString("backends");
            backendsConfig = new JSONObject(ds.readVerifiedString(backendPath));
        } catch (JSONException jex) {
            // A missing backends key or invalid backends JSON leaves the config null, and the
            // default helpers below still run with it.
            Log.d(TAG, "No backends configuration in root.json.");
        } catch (IOException e) {
            Log.e(TAG, "Could not load specified backends configuration.", e);
        }
        if (backendsConfig == null) {
            Log.d(TAG, "Adding default dynappdataobjects backend");
        }

        // Both helpers take the possibly null config and return the object used from here on.
        backendsConfig = BackendRequests.fillDefaultUrls(context, backendsConfig);
        backendsConfig = BackendRequests.addDefaultBackends(context, backendsConfig);

    }

    @Override
    public void onThemeUpdated(String themeName) {
        loadConfiguration();
    }

    public void dispatchRequest(Context context, JSONObject parameters, String content, ScreenType screenType) {
        if (backendsConfig == null) {
            Log.e(TAG, "No backends present.");
        } else if (parameters == null) {
            Log.e(TAG, "No configuration for backend request");
        } else {
            try {
                String mappedData;
                JSONObject data = null;
                // With sendall, the whole content becomes the body: it is re-serialised when it
                // parses as a JSON object and sent as is otherwise. data stays null here and
                // becomes an empty object below.
                boolean sendall = parameters.optBoolean("sendall", false);
                if (sendall) {
                    try {
                        JSONObject mergedObject = JsonUtils.parseJsonObject(content);
                        mappedData = mergedObject != null ? mergedObject.toString() : null;
                    } catch (JSONException jex) {
                        Log.d(TAG, "Content is not a valid JSONObject, sending content as is.");
                        mappedData = null;
                    }
                    if (mappedData == null) {
                        mappedData = content;
                    }
                } else {
                    try {
                        // Without sendall, null content counts as an empty object and only the
                        // fields named in the bindings array are sent. Content that is not a JSON
                        // object aborts the request.
                        data = content != null ? new JSONObject(content) : new JSONObject();

                        JSONArray bindings = parameters.optJSONArray("bindings");
                        JSONObject mappedDataJson = ViewBinder.extractFields(context, data, bindings);
                        mappedData = mappedDataJson != null ? mappedDataJson.toString() : null;
                    } catch (JSONException e) {
                        Log.e(TAG, "Content is not a valid JSONObject", e);
                        return;
                    }
                }
                if (data == null) {
                    data = new JSONObject("{}");
                }

                // The backend name falls back to "default". A name missing from the config makes
                // getString throw; the outer catch logs it and nothing is sent.
                String backendName = parameters.optString("backend", "default");

                AuthRequirement request = new AuthRequirement(backendsConfig.getString(backendName), new JsonContent(data));
                executeRequest(context, request, parameters, mappedData, screenType);
            } catch (JSONException e) {
                Log.e(TAG, "Could not find backend configuration");
            }
        }
    }

    /**
     * Returns null when no configuration is loaded or the name is not in it.
     */
    public AuthRequirement createBackend(String backendName, final ContentNode data) {
        AuthRequirement backend = null;
        if (backendsConfig == null) {
            Log.e(TAG, "No backends present.");
            return null;
        }
        try {
            backend = new AuthRequirement(backendsConfig.getString(backendName), data);
        } catch (JSONException jex) {
            Log.e(TAG, "Could not build backend", jex);
        }
        return backend;
    }

    protected void executeRequest(Context context, AuthRequirement request, JSONObject parameters, String body, ScreenType screenType) {
        BackendRequestTask backendRequest = new BackendRequestTask(context, request, parameters, body, screenType);
        TimeoutScheduler timeoutScheduler = new TimeoutScheduler(backendRequest);
        // The backend's timeout is scheduled before execution starts.
        timeoutScheduler.scheduleTimeout(request.getTimeout());
        backendRequest.execute();
    }
}
