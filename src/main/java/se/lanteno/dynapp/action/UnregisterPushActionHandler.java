/*
 * Unregisters the app from FCM push messages through FcmRegistrationTasks, reporting success
 * without looking at any result.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.fcm.FcmRegistrationTasks;
import se.lanteno.dynapp.helpers.SetUtils;

public class UnregisterPushActionHandler extends BaseActionHandler {
    private static final Set<String> ACTION_NAMES = SetUtils.setOf("unregister-push");

    @Override
    protected boolean handleAction(Context context, Action action) {
        FcmRegistrationTasks.unregister(context);
        return true;
    }

    @Override
    public Set<String> getActions() {
        return ACTION_NAMES;
    }
}
