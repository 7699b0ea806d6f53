/*
 * Shows the message from the locally stored dynapp-notification.json at most once for each
 * manifest version of that file. The version last handled is kept in private shared preferences
 * and compared with the store's manifest entry. If they differ, the JSON is parsed, a dialog is
 * shown when its message is not empty, and the new version is recorded. An action in the JSON
 * turns the OK button into a trigger for that action and adds a Cancel button.
 */
package se.lanteno.dynapp.host;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.R;

public class NotificationDialogHelper {
  private static final String TAG = NotificationDialogHelper.class.getSimpleName();

  /**
   * Shows a dialog containing the message from dynapp-notification.json, once per version.
   *
   * @param context context used for the dialog and the preferences
   * @param store   the storage to retrieve {@code dynapp-notification.json} from
   */
  public static void showNotificationDialog(final Context context, DynappDataStore store) {

    // Without a local copy nothing is shown and no version is written.
    if (store.existsLocally("dynapp-notification.json")) {
      try {
        SharedPreferences prefs = context.getSharedPreferences("dynapp-notification.json", Context.MODE_PRIVATE);
        // The same name serves as both the preferences file and the key; the default applies when
        // no version has been stored yet.
        final String lastNotificationVersion = prefs.getString("dynapp-notification.json", "");
        final String currentNotificationVersion = store.getManifestEntry("dynapp-notification.json");

        // Only show a message that hasn't been displayed before.
        if (!lastNotificationVersion.equals(currentNotificationVersion)) {
          // The file is read and parsed only when the versions differ, so a version already seen
          // costs one preference lookup.
          final JSONObject json = new JSONObject(store.readVerifiedString("dynapp-notification.json"));
          String message = json.optString("message");
          final String action = json.optString("action");

          // An empty message skips the dialog, but the version below is still recorded, so that
          // version is not checked again.
          if (message != null && message.length() > 0) {
            AlertDialog.Builder builder =
                new AlertDialog.Builder(context).setTitle("");

            builder.setMessage(message);
            builder.setTitle(LocalizationManager.getInstance().getString(R.string.dynapp_message_title));

            builder.setCancelable(true);

            final String okButtonText = LocalizationManager.getInstance()
                .getString(R.string.button_ok);

            // A null listener makes OK only dismiss the dialog.
            DialogInterface.OnClickListener leftButtonListener = null;
            // Action specified, use a more sophisticated dialog. Otherwise, only use OK button.
            if (!TextUtils.isEmpty(action)) {
              leftButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                  // The whole notification JSON is applied, so the action and its other fields
                  // come from the file.
                  new Action.Builder()
                      .applyJson(context, json, null, false)
                      .buildAndPerform(context);
                }
              };
            }

            builder.setPositiveButton(okButtonText, leftButtonListener);

            // Cancel is added only with an action, so a plain message shows a single OK button.
            if (!TextUtils.isEmpty(action)) {
              final String cancelButtonText = LocalizationManager.getInstance()
                  .getString(R.string.button_cancel);
              builder.setNegativeButton(cancelButtonText, null);
            }

            builder.create().show();
          }
          // The version is recorded once the dialog is shown, not when it is clicked, so a
          // dismissed dialog counts as seen. A read or parse error before this point leaves the
          // stored version unchanged, so the check runs again on the next call.
          final String shownNotificationVersion = store.getManifestEntry("dynapp-notification.json");
          SharedPreferences.Editor preferencesEditor = prefs.edit();
          preferencesEditor.putString("dynapp-notification.json", shownNotificationVersion);
          preferencesEditor.commit();
        }
      } catch (IOException e) {
        Log.e(TAG, "Could not check version of message", e);
      } catch (JSONException e) {
        Log.d(TAG, "Could not parse dynapp-notification.json " + e);
      }
    }
  }
}
