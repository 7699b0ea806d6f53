/*
 * Handles mark-read by marking the item named by the parameter as read in the ReadStateManager
 * singleton.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ReadStateManager;
import se.lanteno.dynapp.helpers.SetUtils;

public class MarkReadActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("mark-read");

    @Override
    protected boolean handleAction(Context context, Action action) {
        // A null or empty parameter is refused, so ReadStateManager never receives an empty id.
        if (!TextUtils.isEmpty(action.getParameter())) {
            ReadStateManager.getInstance(context).markRead(action.getParameter());
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
