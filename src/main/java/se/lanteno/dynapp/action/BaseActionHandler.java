/*
 * Base for action handlers that match an action by name against the set returned by getActions.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler2;

public abstract class BaseActionHandler implements ActionHandler2 {
    @Override
    public boolean canHandleKey(Context context, String key) {
        return getActions().contains(key);
    }

    /**
     * Final, so matching and running stay together: handleAction runs only for a non-null action
     * whose non-empty name is in getActions, and its result is the answer, so calling canHandle
     * performs the action.
     */
    @Override
    public final boolean canHandle(Context context, Action action) {
        return action != null && !TextUtils.isEmpty(action.getActionName()) &&
               getActions().contains(action.getActionName()) &&
               handleAction(context, action);
    }

    protected abstract boolean handleAction(Context context, Action action);
}
