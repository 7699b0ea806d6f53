/*
 * Opens the dialer for the "phone" action with a tel: URI built from the parameter; ACTION_DIAL
 * fills in the number without placing the call. canHandleKey declines the key when
 * DeviceCapabilities reports no phone app.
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

public class PhoneActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = SetUtils.setOf(new String[]{"phone"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Example: the parameter 12345 yields tel:12345.
        IntentUtils.openWithIntent(context, Intent.ACTION_DIAL,
                Uri.parse("tel:" + action.getParameter()));
        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }

    @Override
    public boolean canHandleKey(Context context, String key) {
        return actionNames.contains(key) &&
                DeviceCapabilities.hasPhoneApp(context);
    }
}
