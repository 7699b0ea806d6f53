/*
 * For "refresh-data-items", builds a RefreshController on a FragmentActivity context with the
 * action parameter and starts a refresh; any other kind of context fails the action.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.RefreshController;
import se.lanteno.dynapp.helpers.SetUtils;

public class RefreshDataItemsActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = SetUtils.setOf(new String[]{"refresh-data-items"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        if(context instanceof FragmentActivity) {
            RefreshController dc = new RefreshController((FragmentActivity) context, action.getParameter());

            dc.refresh();

            // True only means the refresh was started; its outcome is not awaited here.
            return true;
        }

        return false;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
