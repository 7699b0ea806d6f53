/*
 * Handles "back" and "dismiss-view" by forwarding them as a back press to the hosting
 * DynappActivity.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.helpers.SetUtils;

public class BackActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("back", "dismiss-view");

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Any other context type, such as an application context, has nothing to go back from, so
        // the action is reported unhandled.
        if (context instanceof DynappActivity) {
            ((DynappActivity) context).onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
