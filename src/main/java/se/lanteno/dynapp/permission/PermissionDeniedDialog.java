/*
 * Shows a localized alert after a runtime permission is refused, offering to open the app's system
 * settings page. One shared instance holds a table that maps the camera, fine location and audio
 * recording permissions to message string ids. The title and button labels are fetched from
 * LocalizationManager each time the dialog is shown.
 */
package se.lanteno.dynapp.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;

public class PermissionDeniedDialog {
    
    private static PermissionDeniedDialog instance;
    
    private final Map<String, Integer> messages = new HashMap<String, Integer>();
    
    /**
     * Only these three permissions have messages. Any other permission gets a null message, so its
     * dialog shows just the title and buttons.
     */
    private PermissionDeniedDialog () {
        messages.put(Manifest.permission.CAMERA, AppResources.StringIds.permission_denied_message_camera);
        messages.put(Manifest.permission.ACCESS_FINE_LOCATION, AppResources.StringIds.permission_denied_message_location);
        messages.put(Manifest.permission.RECORD_AUDIO, AppResources.StringIds.permission_denied_message_record_audio);
    }
    
    public static synchronized PermissionDeniedDialog getInstance() {
        if (instance == null) {
            instance = new PermissionDeniedDialog();
        }
        return instance;
    }

    public void showDialog(final Context context, String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle());
        builder.setMessage(getMessage(permission));
        builder.setPositiveButton(LocalizationManager.getInstance().getString(AppResources.StringIds.settings_title),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system details page for this package. FLAG_ACTIVITY_NEW_TASK lets
                    // startActivity work even when the context is not an Activity.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
                        context.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        builder.setNegativeButton(LocalizationManager.getInstance().getString(AppResources.StringIds.button_cancel),
            new DialogInterface.OnClickListener() {
                // Cancel needs no action of its own; the dialog is dismissed when the button is
                // clicked.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            });
        // show() must run on the UI thread, with a context that can host a window, such as an
        // Activity.
        builder.show();
    }

    private String getTitle() {
        return LocalizationManager.getInstance().getString(AppResources.StringIds.permission_denied_title);
    }

    private String getMessage(String permission) {
        String result = null;
        if (messages.containsKey(permission)) {
            result = LocalizationManager.getInstance().getString(messages.get(permission));
        }
        return result;
    }
}
