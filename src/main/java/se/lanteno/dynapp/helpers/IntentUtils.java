package se.lanteno.dynapp.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a URI to whichever app on the device takes it.
 */
public class IntentUtils {

    /**
     * Starts the app for the intent action and data.
     *
     * @throws android.content.ActivityNotFoundException when no app takes it, for the caller's
     *                                                   fallback
     */
    public static void openWithIntent(Context context, String action, Uri data) {
        Intent intent = new Intent(action, data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
