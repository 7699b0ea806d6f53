/*
 * Shows a MessageDialog built from the action parameter, provided the context can host support
 * fragments.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.dialog.MessageDialog;
import se.lanteno.dynapp.helpers.SetUtils;

public class ShowDialogActionHandler extends BaseActionHandler {
    private static final String TAG = ShowDialogActionHandler.class.getSimpleName();
    private static final Set<String> ACTION_NAMES = SetUtils.setOf("show-dialog");

    @Override
    protected boolean handleAction(Context context, Action action) {
        boolean success;
        // The support fragment manager exists only on a FragmentActivity, so any other context,
        // such as the application context, gets false and no dialog.
        if (context instanceof FragmentActivity) {
            MessageDialog dialog = MessageDialog.newInstance(action.getParameter());
            // The "messageDialog" tag lets the fragment manager find this dialog later.
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "messageDialog");
            success = true;
        } else {
            Log.w(TAG, "Dialogs requires context to be instance of FragmentActivity");
            success = false;
        }
        return success;
    }

    @Override
    public Set<String> getActions() {
        return ACTION_NAMES;
    }
}
