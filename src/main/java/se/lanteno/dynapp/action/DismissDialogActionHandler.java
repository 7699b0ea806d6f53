/*
 * Handles dismiss-dialog by dismissing the fragment tagged "dialog" in the activity's support
 * fragment manager.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.helpers.SetUtils;

public class DismissDialogActionHandler extends BaseActionHandler {

    private static final Set<String> ACTIONS = SetUtils.setOf("dismiss-dialog");

    /**
     * Being public and static, this needs no handler instance; it returns false when no fragment
     * has the tag or the tagged fragment is not a DialogFragment.
     */
    public static boolean dismissDialog(FragmentActivity context) {
        Fragment fragment = context.getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismiss();
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        // Other contexts have no support fragment manager, so the action is unhandled.
        if (context instanceof FragmentActivity) {
            return dismissDialog(((FragmentActivity) context));
        }
        return false;
    }

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }
}
