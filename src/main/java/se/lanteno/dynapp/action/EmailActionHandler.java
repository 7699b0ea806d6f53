/*
 * Handles email by opening a mailto URI, with the parameter appended unencoded as the recipient
 * part, through ACTION_SENDTO.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DeviceCapabilities;
import se.lanteno.dynapp.helpers.IntentUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class EmailActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("email");

    @Override
    protected boolean handleAction(Context context, Action action) {
        Uri uri = Uri.parse("mailto:" + action.getParameter());
        IntentUtils.openWithIntent(context, Intent.ACTION_SENDTO, uri);
        // Success is reported whatever IntentUtils does; the hasEmailApp check in canHandleKey is
        // the only app guard.
        return true;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }

    @Override
    public boolean canHandleKey(Context context, String key) {
        return ACTIONS.contains(key) && DeviceCapabilities.hasEmailApp(context);
    }
}
