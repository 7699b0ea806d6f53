/*
 * Gates an unlock action behind a lock described by UnlockConfig, which is built from the action
 * parameter. When the config asks for device credentials on Lollipop or later and the context is
 * an Activity, the system confirm-credential screen is launched. In that case the config and
 * action are parked in static fields, and onDeviceCredentialResult runs the unlock action if the
 * result is OK. Otherwise a previously stored matching secret runs the unlock action at once, and
 * failing that a LockInputDialog asks for input.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UnlockConfig;
import se.lanteno.dynapp.dialog.LockInputDialog;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.helpers.ViewUtils;

public class OpenLockActionHandler extends BaseActionHandler {

    /**
     * These fields are static so the pending lock outlives this call until the credential result
     * arrives; only one prompt can be pending, and a newer one overwrites it.
     */
    private static Action pendingAction;
    private static UnlockConfig pendingLock;

    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"openlock"});
    private final static String logTag = OpenLockActionHandler.class.getSimpleName();

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (TextUtils.isEmpty(action.getParameter())) {
            return false;
        }

        try {
            UnlockConfig conf =
                    new UnlockConfig(context, action.getParameter());
            if (conf.isUnlockDeviceInput() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                // isDeviceSecure exists only from M on, so on Lollipop the device is treated as
                // secure.
                boolean hasDeviceSecurity = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? km.isDeviceSecure() : true;
                if (context instanceof Activity && hasDeviceSecurity) {
                    Intent deviceLockPrompt = km.createConfirmDeviceCredentialIntent(action.getTitle(), conf.getMessage());
                    // A null prompt intent means no credential screen can be shown, so the flow
                    // falls through to the stored-secret check and the input dialog.
                    if (deviceLockPrompt != null) {
                        ((Activity) context).startActivityForResult(deviceLockPrompt, 18909);

                        // The pending state is set here so that onDeviceCredentialResult can
                        // finish the action once the prompt returns.
                        pendingLock = conf;
                        pendingAction = action;
                        return true;
                    }
                }
            }

            if (conf.isStoredSecretMatch()) {
                return conf.runUnlockAction(action.getContent(), action.getTitle(), action.getExtra());
            } else {

                LockInputDialog dialog = LockInputDialog.newInstance(action.getParameter(),
                        action.getContent(), action.getTitle(), action.getExtra());

                // The cast assumes a FragmentActivity; any other context throws, and the catch
                // below turns that into a false result.
                ViewUtils.showDialog((FragmentActivity) context, dialog);
                return true;
            }
        } catch (Exception e) {
            // Any exception, including a bad UnlockConfig parameter, is logged and the method
            // falls through to return false.
            Log.d(logTag, "Bad lock configuration", e);
        }

        return false;
    }

    /**
     * Runs the parked unlock action only when resultCode is RESULT_OK and a lock is pending.
     * pendingLock is cleared either way, so a repeated result does nothing.
     */
    public static void onDeviceCredentialResult(int resultCode, int requestCode) {
        if (resultCode == Activity.RESULT_OK && pendingLock != null) {
            try {
                pendingLock.runUnlockAction(
                        pendingAction.getContent(), pendingAction.getTitle(), pendingAction.getExtra());
            } catch (JSONException e) {
                Log.e(logTag, "Device Credential Confirmed but could not open unlock action");
            }
        }

        pendingLock = null;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
