/*
 * Clears stored form values for "reset-values" and broadcasts so that forms can refresh. A
 * parameter names a single value to remove, and the broadcast action is the FormRefreshReceiver
 * class name plus "-" and that name. Without a parameter, every value is cleared and the suffix is
 * "-ALL". The action always reports true.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.view.form.FormPreferences;
import se.lanteno.dynapp.view.form.FormRefreshReceiver;

public class ResetValuesActionHandler extends BaseActionHandler {

    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"reset-values"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (!TextUtils.isEmpty(action.getParameter())) {
            FormPreferences.removeValue(context, action.getParameter());
            // Example: the parameter email sends the action FormRefreshReceiver's full class name
            // followed by "-email".
            context.sendBroadcast(
                new Intent(FormRefreshReceiver.class.getName() + "-" + action.getParameter()));
        } else {
            FormPreferences.clearAll(context);
            context.sendBroadcast(new Intent(FormRefreshReceiver.class.getName() + "-ALL"));
        }

        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
