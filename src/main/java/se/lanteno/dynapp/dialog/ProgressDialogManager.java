/*
 * Shares one blocking progress dialog among any number of callers, each identified by a key. show
 * records the key and puts up the dialog if none is present; dismiss removes the key and takes the
 * dialog down only when no keys remain. While keys are outstanding, the manager listens to
 * activity lifecycle events. On pause it removes the dialog from the leaving activity and
 * remembers its message, and on resume it shows the dialog again in the next activity, through the
 * shared pendingMessage and progressPending fields.
 */
package se.lanteno.dynapp.dialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.DynappApplication;

public class ProgressDialogManager implements Application.ActivityLifecycleCallbacks {

    private static ProgressDialogManager instance = new ProgressDialogManager();

    /**
     * Outstanding requests by key; a repeated key replaces its message without raising the count.
     */
    private final Map<String, String> messages = new HashMap<>();
    private ProgressDialogFragment progressDialog;
    private String pendingMessage;
    private boolean progressPending;

    /**
     * The field is set when the class loads, so this normally returns that object without entering
     * the lock.
     */
    public static ProgressDialogManager getInstance() {
        if(instance == null) {
            synchronized (ProgressDialogManager.class) {
                if (instance == null) {
                    instance = new ProgressDialogManager();
                }
            }
        }
        return instance;
    }

    private ProgressDialogManager() { }

    public synchronized void show(FragmentActivity activity, String key, String message) {
        // Callbacks are registered only when the first key arrives; the check runs before the put
        // below, so a later show does not register them again.
        if(messages.size() == 0) {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        Fragment existing = activity.getSupportFragmentManager()
                .findFragmentByTag("progress_dialog_tag");

        // Only the first request's text is shown; a later show with other text reuses or re-shows
        // the existing dialog. Example: show(a, "k1", "Loading") creates it, then show(a, "k2",
        // "Saving") leaves "Loading" on screen and raises the count to two.
        if(existing != null && existing instanceof DialogFragment) {
            Dialog dialog = ((DialogFragment)existing).getDialog();
            if(dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        } else if(progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(message);
            progressDialog.show(activity.getSupportFragmentManager(), "progress_dialog_tag");
        }
        messages.put(key, message);
    }

    public synchronized void dismiss(FragmentActivity activity, String key) {
        messages.remove(key);

        // Example: after keys k1 and k2, dismissing k1 leaves one key and the dialog stays, while
        // dismissing k2 reaches zero. The dialog is looked up in the foreground activity known to
        // DynappApplication, which may differ from the activity passed in. If the application is
        // of another type, no dialog is dismissed, but the state is still reset.
        if(messages.size() <= 0) {

            // Clears any dialog waiting to be restored, so a later resume does not bring it back.
            progressPending = false;

            Application app = activity.getApplication();
            if(app instanceof DynappApplication) {

                FragmentActivity actvt = ((DynappApplication)app).getForegroundActivity();

                Fragment fragment;
                if(actvt != null) {
                    fragment = actvt.getSupportFragmentManager()
                            .findFragmentByTag("progress_dialog_tag");
                } else {
                    fragment = null;
                }

                if(fragment != null && fragment instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment)fragment).getDialog();
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
            progressDialog = null;
            app.unregisterActivityLifecycleCallbacks(this);
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // no-op
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // no-op
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recreates the dialog held back by onActivityPaused, unless the resumed activity already
        // has one under the tag.
        if(activity instanceof FragmentActivity) {

            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

            Fragment fragment = fm.findFragmentByTag("progress_dialog_tag");
            if(fragment == null && progressPending) {
                progressDialog = ProgressDialogFragment.newInstance(pendingMessage);
                progressDialog.show(fm, "progress_dialog_tag");
                pendingMessage = null;
                progressPending = false;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        // Takes the dialog out of the activity that is leaving and flags it for onActivityResumed;
        // dismissAllowingStateLoss lets the dismissal go through even if the fragment manager has
        // already saved its state.
        if(activity instanceof FragmentActivity) {

            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("progress_dialog_tag");
            if(fragment instanceof ProgressDialogFragment) {

                ProgressDialogFragment progress = (ProgressDialogFragment)fragment;
                pendingMessage = progress.getArguments().getString("message");
                progressPending = true;
                progress.dismissAllowingStateLoss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // no-op
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // no-op
    }
}
