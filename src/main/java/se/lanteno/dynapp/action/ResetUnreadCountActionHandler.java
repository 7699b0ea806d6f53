/*
 * For "reset-unread-count", resets the unread count that ReadStateManager keeps under the key
 * given as the parameter; an empty or missing parameter fails the action.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ReadStateManager;
import se.lanteno.dynapp.helpers.SetUtils;

public class ResetUnreadCountActionHandler extends BaseActionHandler {

    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"reset-unread-count"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (!TextUtils.isEmpty(action.getParameter())) {
            ReadStateManager.getInstance(context).resetCount(action.getParameter());
            return true;
        }

        return false;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
