/*
 * Deletes one cached backend response for "remove-backend-cache". The cache key is rebuilt from
 * the configured "path" plus a body derived from the action. With "sendall", the resolved body is
 * normalised as a JSON object or else passed through unchanged; without it, only the fields
 * selected by the "bindings" array are extracted. The hash of path plus body, with ".cachefile"
 * appended, names the entry removed from CacheStoreProvider's store.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.backend.BackendContentResolver;
import se.lanteno.dynapp.backend.CacheStoreProvider;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class RemoveBackendCacheActionHandler extends BaseActionHandler {

    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"remove-backend-cache"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        JSONObject conf = action.getConfiguration(new DynappDataStore(context));
        if (conf == null) {
            Timber.w("Could not read configuration from action: " + action.toString());
            return false;
        }
        try {
            // getString throws when "path" is missing, which turns the action into a failure.
            String path = conf.getString("path");
            String backendContent = BackendContentResolver.resolveBody(context, action);
            String content = buildContent(context,conf, backendContent);
            // Example: path "/items" and body "{}" hash the string "/items{}", and the key is that
            // int in decimal followed by ".cachefile".
            String storeKey = String.valueOf((path + content).hashCode()) + ".cachefile";
            CacheStoreProvider.get(context).delete(context, storeKey);
        } catch (JSONException e) {
            Timber.e(e, "Invalid configuration: " + action.getParameter());
            return false;
        }
        return true;
    }

    private String buildContent( Context context, JSONObject conf, String content) {
        String result = "";

        // sendall defaults to false when the key is absent.
        if (conf.optBoolean("sendall", false)) {
            try {
                JSONObject object = JsonUtils.parseJsonObject(content);
                if (object != null) {
                    result = object.toString();
                }

            } catch (JSONException e) {
                Timber.i("Content is not a valid JSONObject, sending content as is.");
            }
            // A failed or null parse leaves result empty, so the original text, possibly null, is
            // used as is.
            if (result.isEmpty()) result = content;
        } else {
            try {
                // Null content is bound against an empty object instead.
                JSONObject item = content != null ? new JSONObject(content) : new JSONObject();
                JSONObject object = ViewBinder.extractFields(context, item, conf.optJSONArray("bindings"));
                if (object != null) {
                    result = object.toString();
                }
            } catch (JSONException e) {
                Timber.e(e, "Content is not a valid JSONObject", e);
            }
        }
        // An empty result from a failed extraction makes the key hash the path alone.
        return result;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
