/*
 * Handles "register-push" by calling FcmRegistrationTasks.register with the context and reporting
 * success at once; the action's own data is not read.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.fcm.FcmRegistrationTasks;
import se.lanteno.dynapp.helpers.SetUtils;

public class RegisterPushActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = SetUtils.setOf(new String[]{"register-push"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        FcmRegistrationTasks.register(context);
        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
