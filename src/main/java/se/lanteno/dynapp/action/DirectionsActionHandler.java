/*
 * Handles directions by opening a maps URL whose destination address is the URL-encoded parameter.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DeviceCapabilities;
import se.lanteno.dynapp.helpers.IntentUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class DirectionsActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("directions");

    private static final String TAG = DirectionsActionHandler.class.getSimpleName();

    @Override
    protected boolean handleAction(Context context, Action action) {
        // A null or empty parameter is refused before any URI is built.
        if (!TextUtils.isEmpty(action.getParameter())) {
            try {
                // URLEncoder turns spaces into "+" and escapes reserved characters, so "Main St 1"
                // becomes daddr=Main+St+1.
                IntentUtils.openWithIntent(context, Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + URLEncoder.encode(action.getParameter(), "utf-8")));
                return true;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                Log.e(TAG, "Could not create URI", e);
            }
        }
        return false;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }

    /**
     * The key is advertised only when DeviceCapabilities reports a map app; canHandle itself does
     * not repeat this check.
     */
    @Override
    public boolean canHandleKey(Context context, String key) {
        return ACTIONS.contains(key) && DeviceCapabilities.hasMapApp(context);
    }
}
