/*
 * Handles content-provider-poke by parsing the parameter as a URI, choosing a content provider by
 * the URI's host and asking it to load the full URI string; the loaded value is discarded.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.helpers.SetUtils;

public class ContentProviderPokeActionHandler extends BaseActionHandler {

    private static final String TAG = ContentProviderPokeActionHandler.class.getSimpleName();

    private static final Set<String> ACTIONS = SetUtils.setOf("content-provider-poke");

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Any exception from parsing, provider lookup or loading is logged as a warning and the
        // action reported unhandled.
        try {
            Uri uri = Uri.parse(action.getParameter());
            ContentProviderFactory.createProvider(context, uri.getHost()).load(uri.toString());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "content-provider-poke failed to handle: " + action.getParameter());
        }
        return false;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
