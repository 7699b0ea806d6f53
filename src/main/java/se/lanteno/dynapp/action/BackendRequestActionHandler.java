/*
 * Handles backend-request actions by building a request configuration and passing it, with a body
 * resolved from the action and the action's screen affinity, to the BackendRegistry singleton for
 * dispatch. The configuration is the action's stored configuration or, when that is absent, one
 * built from the action's parameter read as a URI.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.backend.BackendContentResolver;
import se.lanteno.dynapp.backend.BackendRegistry;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class BackendRequestActionHandler extends BaseActionHandler {

    private static final String TAG = BackendRequestActionHandler.class.getSimpleName();

    private static final Set<String> ACTIONS = SetUtils.setOf("backend-request");

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Only a FragmentActivity context is accepted; any other is logged and refused.
        if (context instanceof FragmentActivity) {
            // The body is resolved before the configuration is known, so it is computed even when
            // the request is later refused.
            String body = BackendContentResolver.resolveBody(context, action);
            JSONObject configuration = action.getConfiguration(new DynappDataStore(context));
            if (configuration == null) {
                String parameter = action.getParameter();
                if (!TextUtils.isEmpty(parameter)) {
                    // Fallback path: the parameter is parsed as a URI and the names method, path,
                    // requestid and sendall are given to JsonUtils.uriToJson to form the
                    // configuration.
                    configuration = JsonUtils.uriToJson(Uri.parse(parameter), "method", "path", "requestid", "sendall");
                }
            }
            if (configuration != null) {
                sendRequest(context, configuration, body, action.resolveAffinity());
                return true;
            } else {
                Log.e(TAG, "Could not load backend request configuration for action: " + action);
            }
        } else {
            Log.e(TAG, "backend-request can only be called with an FragmentActivity context");
        }
        return false;
    }

    /**
     * Being protected, this can be overridden to send the built request another way; by default it
     * goes to BackendRegistry.
     */
    protected void sendRequest(Context context, JSONObject configuration, String body, ScreenType affinity) {
        BackendRegistry.getInstance(context).dispatchRequest(context, configuration, body, affinity);
    }
}
