/*
 * Opens a web URL with a VIEW intent for the "openurl" and "web" actions. It prefers the action
 * content when that content matches Patterns.WEB_URL and otherwise falls back to the parameter.
 * canHandleKey also requires that the device has a web browser.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DeviceCapabilities;
import se.lanteno.dynapp.helpers.IntentUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class OpenUrlActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = SetUtils.setOf(new String[]{"openurl", "web"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Check content for match first, fallback to action parameters
        String content = action.getContent();

        if (content == null || !Patterns.WEB_URL.matcher(content).matches()) {
            content = action.getParameter();
        }

        // An empty or null fallback fails the action; the parameter is not itself checked against
        // the URL pattern.
        if (!TextUtils.isEmpty(content)) {
            Uri uri = Uri.parse(content);
            IntentUtils.openWithIntent(context, Intent.ACTION_VIEW, uri);
            return true;
        }

        return false;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }

    @Override
    public boolean canHandleKey(Context context, String key) {
        // Both conditions must hold, so on a device without a browser these keys are declined.
        return actionNames.contains(key) &&
                DeviceCapabilities.hasWebBrowser(context);
    }
}
