/*
 * Handles handle-link by passing the parameter to the LinkHandler singleton and reporting success.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.LinkHandler;
import se.lanteno.dynapp.helpers.SetUtils;

public class HandleLinkActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("handle-link");


    @Override
    protected boolean handleAction(Context context, Action action) {
        // Whether LinkHandler could open the link has no effect on the returned true.
        LinkHandler.getInstance(context).handleLink(context, action.getParameter());
        return true;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
