package se.lanteno.dynapp.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Hands a URI to whichever app on the device takes it.
 */
public class IntentUtils {

    private static final String TAG = IntentUtils.class.getSimpleName();

    /** Starts the app for the intent action and data; logs when no app takes it. */
    public static void openWithIntent(Context context, String action, Uri data) {
        Intent intent = new Intent(action, data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + action + " " + data, e);
        }
    }
}
