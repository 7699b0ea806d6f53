package se.lanteno.dynapp;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;

/**
 * Holds at most one deep link between handleUri and dispatchPendingAction; a newer link replaces
 * one not yet dispatched.
 */
public class DeepLinkHandler {

    /**
     * Written and cleared only through the synchronized helpers below.
     */
    private static PendingAction pendingAction;

    /**
     * Resolves the host name from the Uri, and stores it as a pending action.
     * If a scheme action can be performed later, it will use JSON resolved from query parameters as content.
     * @param uri the URI from the intent that should be resolved
     */
    public static void handleUri(Uri uri) {
        if (uri != null) {
            String host = uri.getHost();
            // A URI without a host is dropped and leaves any earlier pending link in place.
            if (host != null) {
                JsonContent content = null;
                Set<String> queryNames = uri.getQueryParameterNames();
                if (queryNames.size() > 0) {
                    try {
                        JSONObject json = new JSONObject();
                        for (String name : queryNames) {
                            json.put(name, uri.getQueryParameter(name));
                        }
                        content = new JsonContent(json);
                    } catch (JSONException e) {
                        timber.log.Timber.e(e, "Could not resolve content from uri: " + uri);
                    }
                }
                // Stored even when content is null, because there were no parameters or building
                // the JSON failed.
                setPendingAction(host, content);
            }
        }
    }

    /**
     * Dispatches the pending action stored by {@link #handleUri(Uri)}.
     * The action object stored under the pending host in the schemeactions node of root.json
     * is built and started, if it exists.
     */
    public static void dispatchPendingAction(Context context) {
        if (pendingAction != null) {
            // Taken before root.json is read, so the link is consumed even if the read or lookup
            // fails.
            PendingAction action = takePendingAction();
            DynappDataStore dataStore = new DynappDataStore(context);
            JSONObject root = null;
            try {
                root = new JSONObject(dataStore.readVerifiedString("root.json"));
            } catch (JSONException e) {
                timber.log.Timber.e(e, "Invalid root.json format.");
            } catch (IOException e) {
                timber.log.Timber.e(e, "Could not read root.json.");
            }
            if (root != null && root.has("schemeactions")) {
                JSONObject schemeActions = null;
                try {
                    schemeActions = root.getJSONObject("schemeactions");
                } catch (JSONException e) {
                    timber.log.Timber.e(e, "No schemeactions present in root.json.");
                }
                // A host with no matching schemeactions entry is skipped without a log.
                if (schemeActions != null && schemeActions.has(action.key)) {
                    try {
                        // The link's content goes both into applyJson and setContent.
                        new Action.Builder()
                                .applyJson(context, schemeActions.getJSONObject(action.key), action.content, false)
                                .setContent(action.content)
                                .buildAndPerform(context);
                    } catch (JSONException e) {
                        timber.log.Timber.e(e, "No valid action for key: " + action.key);
                    }
                }
            } else {
                timber.log.Timber.w("No schemeactions present in root.json.");
            }
        }
    }

    private synchronized static void setPendingAction(String key, ContentNode content) {
        pendingAction = new PendingAction(key, content);
    }

    private synchronized static PendingAction takePendingAction() {
        PendingAction action = pendingAction;
        pendingAction = null;
        return action;
    }
    
    private static class PendingAction {
        private final String key;
        private final ContentNode content;
        
        private PendingAction(String key, ContentNode content) {
            this.key = key;
            this.content = content;
        }
    }
}
