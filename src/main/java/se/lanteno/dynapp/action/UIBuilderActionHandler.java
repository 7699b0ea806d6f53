/*
 * Dispatches an action either to a dialog fragment supplied by the UIBuilderFactory's handler or
 * to a new activity. For a supported action in a FragmentActivity, any fragment tagged "dialog" is
 * removed and the new dialog is added in one transaction. Otherwise an ActionPolicy context that
 * can perform the action decides the result through canShow; failing that, an intent from
 * ActivityDelegate carries the action, either as a registry handle or whole, and is started from
 * the context's fragment, the context as an activity, or the application's foreground activity.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandler;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ActionPolicy;
import se.lanteno.dynapp.ActionRegistry;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.fragment.FragmentProvider;
import se.lanteno.dynapp.host.ActivityDelegate;

public class UIBuilderActionHandler extends BaseActionHandler {
    private static final String TAG = UIBuilderActionHandler.class.getSimpleName();

    /**
     * Captured at construction and used only by getActions; handleAction asks the factory again on
     * each call.
     */
    private final ActionHandler dialogManager;

    public UIBuilderActionHandler(Context context) {
        dialogManager = UIBuilderFactory.getActionHandler(context);
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        boolean success;
        if (UIBuilderFactory.getActionHandler(context).isSupported(action)) {
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                // Remove any previous dialog
                Fragment previousDialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (previousDialog != null) {
                    transaction.remove(previousDialog);
                }

                // Add the dialog fragment
                DialogFragment dialog = UIBuilderFactory
                        .getActionHandler(context)
                        .getFragment(action);
                if (dialog != null) {
                    // show(transaction, tag) adds the fragment and commits the transaction, so the
                    // removal above takes effect together with the add.
                    dialog.show(transaction, "dialog");
                }
            }
            // Reported as success even when the context isn't a FragmentActivity or no fragment
            // was returned, in which case nothing is shown.
            success = true;
        } else {
            // Let the context perform the action itself if it can
            if (context instanceof ActionPolicy) {
                ActionPolicy policy = (ActionPolicy) context;
                if (policy.canPerform(action)) {
                    // The policy's canShow answer becomes the result and no activity is started
                    // here.
                    return policy.canShow(action);
                }
            }

            // Start a new activity
            Intent intent = ActivityDelegate.createIntent(context);
            if (action.isLarge()) {
                // A large action is registered in ActionRegistry and only the returned handle
                // travels in "handoverAction"; others go whole under "fullAction".
                intent.putExtra("handoverAction", ActionRegistry.register(action));
            } else {
                intent.putExtra("fullAction", action);
            }
            // Use the context's class loader for the extras
            intent.setExtrasClassLoader(context.getClassLoader());

            // Try to start from Fragment
            if (context instanceof FragmentProvider) {
                Fragment fragment = ((FragmentProvider) context).getFragment();
                if (fragment != null) {
                    Log.d(TAG, "Starting activity: " + action);
                    // Starting for result with request code 8363 routes the result back to this
                    // fragment; the method returns at once.
                    fragment.startActivityForResult(intent, 8363);
                    return true;
                }
            }

            if (context instanceof Activity) {
                context.startActivity(intent);
            } else {
                // If we got here, we probably have an application context.
                // Get the current dynapp-activity from application.
                Context appContext = context.getApplicationContext();
                if (appContext instanceof DynappApplication) {
                    FragmentActivity activity = ((DynappApplication) appContext).getForegroundActivity();
                    if (activity != null) {
                        // Without a foreground activity nothing is started, yet the method below
                        // still reports success.
                        activity.startActivity(intent);
                    }
                }
            }
            success = true;
        }
        return success;
    }

    @Override
    public Set<String> getActions() {
        return dialogManager.getActionKeys();
    }

}
