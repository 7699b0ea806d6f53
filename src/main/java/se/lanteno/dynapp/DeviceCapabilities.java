package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells whether the device has an app for the intents the phone, sms, email, web and map
 * actions send, so an action with no app to take it is not offered.
 */
public class DeviceCapabilities {

    public static boolean hasPhoneApp(Context context) {
        return hasApp(context, Intent.ACTION_DIAL, "tel:0");
    }

    public static boolean hasSmsApp(Context context) {
        return hasApp(context, Intent.ACTION_VIEW, "sms:0");
    }

    public static boolean hasEmailApp(Context context) {
        return hasApp(context, Intent.ACTION_SENDTO, "mailto:");
    }

    public static boolean hasWebBrowser(Context context) {
        return hasApp(context, Intent.ACTION_VIEW, "http://");
    }

    public static boolean hasMapApp(Context context) {
        return hasApp(context, Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=0");
    }

    private static boolean hasApp(Context context, String action, String uri) {
        Intent intent = new Intent(action, Uri.parse(uri));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
