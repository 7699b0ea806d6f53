/*
 * Launches another app for the "openapp" action, driven by a JSON configuration read through
 * DynappDataStore. If the configured package has a launch intent, that intent is started directly.
 * Otherwise a VIEW intent is built from the "scheme" entry, which is either a literal URL string
 * or a binding object resolved against a content node. Any exception while launching hands control
 * to the optional "failaction" object, which is built into a new Action and performed; its result
 * becomes this handler's result.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class OpenAppActionHandler extends BaseActionHandler {

    private final static String logTag = OpenAppActionHandler.class.getSimpleName();

    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"openapp"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        DynappDataStore ds = new DynappDataStore(context);
        JSONObject conf = action.getConfiguration(ds);
        // Without a configuration there is neither a package nor a scheme to try, so the action
        // fails early.
        if (conf == null) {
            Log.e(logTag, "Could not resolve configuration for action " + action.getActionName());
            return false;
        }

        // optString gives an empty string rather than null when "package" is absent.
        String packageName = conf.optString("package");
        // Loaded content is preferred and the selection content is the fallback; the same node
        // feeds both the scheme binding and the fail action.
        ContentNode node = action.loadContent(context) != null ?
                action.loadContent(context) : action.getSelectionContent();

        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // Try to open app
        try {
            if (mainIntent == null) {
                // conf.get throws a JSONException when "scheme" is missing, and the catch below
                // treats that like any other launch failure.
                Object scheme = conf.get("scheme");
                String matchUrl;

                if (scheme instanceof JSONObject) {
                    // Find url match from node
                    JSONObject urlMatchConf = (JSONObject) scheme;
                    matchUrl = BindingResolver.resolveString(context, urlMatchConf, node);
                } else {
                    // Resolve to scheme directly
                    matchUrl = (String) scheme;
                }

                Intent matchIntent = new Intent(Intent.ACTION_VIEW);
                matchIntent.setData(Uri.parse(matchUrl));
                // NEW_TASK allows the activity to start even when the context is not an Activity.
                matchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(matchIntent);
            } else {
                context.startActivity(mainIntent);
            }
        } catch (Exception e) {
            // Control reaches this point on a missing scheme, on a scheme that is neither a string
            // nor an object (class cast), or when no activity accepts the intent.
            JSONObject failAction;
            try {
                failAction = conf.getJSONObject("failaction");
            } catch (JSONException je) {
                Log.d(logTag, "Could not resolve failaction " + je);
                // With no "failaction" object configured, the launch failure becomes a false
                // result.
                return false;
            }

            Action.Builder builder = new Action.Builder().applyJson(context, failAction, node);
            return builder.buildAndPerform(context);
        }

        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
