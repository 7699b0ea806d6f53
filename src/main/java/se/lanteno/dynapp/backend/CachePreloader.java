/*
 * Preloads backend responses into a cache, driven by configuration files read through a verified
 * data store. preload reads root.json, follows its "preloadcache" reference to a list of entries,
 * loads each entry's config, resolves a backend and starts a CacheSavingTask on the shared
 * executor with the entry's depth. preloadItems takes an API result, finds its item array, builds
 * an Action for each item, and for backend actions binds the item's fields into a request body and
 * schedules another task one level shallower. The depth therefore limits how far the chain of
 * detail loads goes.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.executor.ThreadPools;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.view.auth.AuthRequirement;

public class CachePreloader {
    private static CachePreloader instance;
    private static final String TAG = CachePreloader.class.getSimpleName();
    private Context context;

    public static CachePreloader getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the long-lived singleton does not hold an activity;
            // the context passed to later calls is ignored.
            instance = new CachePreloader(context.getApplicationContext());
        }
        return instance;
    }

    protected CachePreloader(Context context) {
        this.context = context;
    }

    public void preload() {
        JSONObject root;
        JSONArray config;
        DynappDataStore dataStore = new DynappDataStore(context);
        try {
            root = new JSONObject(dataStore.readVerifiedString("root.json"));
            String configRef = root.optString("preloadcache");
            // optString returns an empty string for a missing key, so a root without
            // "preloadcache" leaves config null and preload ends quietly.
            if (configRef != null && !configRef.equals("")) {
                config = new JSONArray(dataStore.readVerifiedString(configRef));
            } else {
                config = null;
            }
        } catch (JSONException e) {
            Log.w(TAG, "Unable to load config");
            return;
        } catch (IOException e) {
            Log.w(TAG, "Unable to convert config to JSONObject or JSONArray");
            return;
        }

        if (config == null) {
            return;
        }
        for (int i = 0; i < config.length(); i++) {
            try {
                JSONObject requestDetails = config.getJSONObject(i);
                // Depth defaults to 0, so preloadItems does nothing further for such an entry;
                // with depth 2 the master load runs at level 2, its items load at level 1, and
                // their items stop at 0.
                int level = requestDetails.optInt("depth", 0);
                String locator = requestDetails.optString("config", "");
                JSONObject preloadConfig = new JSONObject(dataStore.readVerifiedString(locator));
                // Entries whose config has no "path" are skipped without starting a task.
                if (!preloadConfig.has("path")) {
                    continue;
                }
                AuthRequirement backend = resolveBackend(preloadConfig);
                // Top-level loads carry no request body and always use the MASTER screen type.
                loadPreload(level, backend, preloadConfig, null, ScreenType.MASTER);
            } catch (JSONException e) {
                Log.d(TAG, "Couldn't get JSONObject from config at index: " + i);
            } catch (IOException e) {
                Log.d(TAG, "Config not found in DataProvider");
            }
        }
    }

    protected void loadPreload(int level, AuthRequirement backend, JSONObject config, String body, ScreenType type) {
        CacheSavingTask cacheSavingTask = new CacheSavingTask(level, context, backend, config, body, type);

        cacheSavingTask.executeOnExecutor(ThreadPools.getExecutor());
    }

    protected AuthRequirement resolveBackend(JSONObject preloadConfig) {
        String backendId = null;
        boolean hasConfig = preloadConfig != null;
        // A null config or one without "backend" falls back to the "default" backend; no extra
        // argument is passed to createBackend.
        boolean hasBackendId = hasConfig && preloadConfig.optString("backend", null) != null;
        if (hasBackendId) {
            backendId = preloadConfig.optString("backend");
        } else {
            backendId = "default";
        }

        return BackendRegistry.getInstance(context).createBackend(backendId, null);

    }

    public void preloadItems(String apiResult, int level, JSONObject config) {
        // Level 0 or below ends the chain of preloads.
        if (level > 0) {
            JSONObject root;
            JSONArray items;
            try {
                if (apiResult != null) {
                    root = new JSONObject(apiResult);
                } else {
                    root = new JSONObject();
                }
                // The item array is looked up by the configured "itemcontentkey" path (default
                // "items"); if that fails, the whole result is tried as a top-level array, and if
                // that fails too nothing is preloaded.
                items = JsonUtils.getJsonArrayByPath(root, getItemsKey(config));
            } catch (JSONException e) {
                try {
                    items = new JSONArray(apiResult);
                } catch (JSONException e1) {
                    items = null;
                }
            }

            if (items != null) {
                JSONObject defaultDetails = extractDetails(config);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject action;
                    // optString gives the item's JSON text, which parseContent turns into content;
                    // a plain string yields null and is then used as the selection itself.
                    String value = items.optString(i);
                    JsonContent result = parseContent(value);
                    Action.Builder builder = new Action.Builder().applyJson(context, defaultDetails, result);
                    if (result == null) {
                        builder.setSelection(value);
                    }
                    Action builtAction = builder.build(context);

                    // Only "backend-request" and "view-backend-list" actions lead to another
                    // preload; other actions are built and dropped.
                    if (isBackendRequest(builtAction.getActionName())) {
                        DynappDataStore dataStore = new DynappDataStore(context);
                        action = builtAction.getConfiguration(dataStore);
                        if (action == null) {
                            Log.w(TAG, "Could not read configuration so we ignore this preload " + builtAction);
                            continue;
                        }
                        JSONArray bindings = action.optJSONArray("bindings");
                        try {
                            // Items that are not JSON objects throw here and are skipped with a
                            // log line.
                            JSONObject selection = new JSONObject(value);
                            JSONObject json = ViewBinder.extractFields(context, selection, bindings);

                            AuthRequirement backend = resolveBackend(action);
                            // The configuration is read again with a fresh data store; the bound
                            // fields become the POST body, the level drops by one and the action's
                            // affinity sets the screen type.
                            loadPreload(level - 1, backend, builtAction.getConfiguration(new DynappDataStore(context)), json.toString(), builtAction.getAffinity());
                        } catch (JSONException e) {
                            Log.d(TAG, "Error on binding values");
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the "detail*" keys of a list config to the key names Action.Builder.applyJson reads;
     * absent keys are left out and a null config gives an empty object.
     */
    private JSONObject extractDetails(JSONObject config) {
        JSONObject details = new JSONObject();
        if (config != null) {
            try {
                if (config.has("detailaction")) {
                    details.put("action", config.optString("detailaction"));
                }
                if (config.has("detailparameter")) {
                    details.put("parameter", config.optString("detailparameter"));
                }
                if (config.has("detailconfirm")) {
                    details.put("confirm", config.optString("detailconfirm"));
                }
                if (config.has("detailconfig")) {
                    details.put("config", config.optString("detailconfig"));
                }
                if (config.has("detailcontent")) {
                    details.put("content", config.optString("detailcontent"));
                }
                if (config.has("detailaffinity")) {
                    details.put("affinity", config.optString("detailaffinity"));
                }
            } catch (JSONException e) {
                Log.d(TAG, "Unable to read from configuration");
            }
        }
        return details;
    }

    private String getItemsKey(JSONObject config) {
        if (config == null) {
            return "items";
        } else {
            return config.optString("itemcontentkey", "items");
        }
    }

    private boolean isBackendRequest(String actionName) {
        return "backend-request".equals(actionName) || "view-backend-list".equals(actionName);
    }

    /**
     * A JSON object string becomes content directly; an array such as "[1,2]" is wrapped as
     * {"items":[1,2]}; null or any other text gives null.
     */
    protected JsonContent parseContent(String str) {
        JsonContent result;
        try {
            result = str != null ? new JsonContent(str) : null;
        } catch (JSONException e1) {
            try {
                JSONArray root = new JSONArray(str);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("items", root);
                result = new JsonContent(jsonObject);
            } catch (JSONException e2) {
                result = null;
            }
        }

        return result;
    }
}
