/*
 * Opens the messaging app for "sms" with an sms: URI built from the parameter. canHandleKey
 * declines the key unless DeviceCapabilities reports an SMS app.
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

public class SMSActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = SetUtils.setOf(new String[]{"sms"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Example: the parameter 12345 yields sms:12345; the parameter is not validated, and the
        // action always reports true.
        IntentUtils.openWithIntent(
                context,
                Intent.ACTION_VIEW,
                Uri.parse("sms:" + action.getParameter()));

        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }

    @Override
    public boolean canHandleKey(Context context, String key) {
        return actionNames.contains(key) &&
                DeviceCapabilities.hasSmsApp(context);
    }
}
