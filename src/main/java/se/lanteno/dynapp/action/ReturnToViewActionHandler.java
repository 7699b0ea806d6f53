/*
 * Navigates back to a view named by the action parameter for "return-to-view". The parameter is
 * read as JSON with a required "viewid" and an optional toast "message", or used whole as the view
 * id when that fails. A DynappActivity first gets the chance to handle the id through its
 * fragments. Otherwise a non-root activity finishes and returns the id under "toViewId" with
 * RESULT_OK.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.helpers.SetUtils;

public class ReturnToViewActionHandler extends BaseActionHandler {

    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"return-to-view"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (TextUtils.isEmpty(action.getParameter()) || !(context instanceof Activity)) {
            return false;
        }

        String toViewId;
        try {
            JSONObject json = action.parameterJson();
            toViewId = json.getString("viewid");
            String message = json.optString("message", null);
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // Any JSON failure, including an object without "viewid", makes the raw parameter the
            // target id.
            toViewId = action.getParameter();
        }

        if (context instanceof DynappActivity && ((DynappActivity) context).dispatchFragmentAction(toViewId)) {
            return true;
        }

        // At the task root the activity is left open, yet the action still reports true.
        if (((Activity) context).isTaskRoot()) {
            return true;
        }

        Intent result = new Intent();
        result.putExtra("toViewId", toViewId);
        ((Activity) context).setResult(Activity.RESULT_OK, result);

        ((Activity) context).finish();

        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
