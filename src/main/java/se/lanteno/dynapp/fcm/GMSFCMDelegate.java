/*
 * Default PushDelegate, built around the application context. onToken stores a changed FCM token
 * and re-registers or registers with the app server as needed. onMessage reads the id, message,
 * action, parameter, content and badge fields from the data payload and records the push with
 * StatisticsTracker. It shows the message as a dialog over the foreground activity, or as a system
 * notification when none is in front. It sets the badge count only while the app is in the
 * background.
 */
package se.lanteno.dynapp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.resources.LayoutResources;
import se.lanteno.dynapp.statistics.StatisticsTracker;
import se.lanteno.dynapp.view.MessageDialogFragment;

public class GMSFCMDelegate implements PushDelegate {
    private final static String TAG = GMSFCMDelegate.class.getSimpleName();

    private final Context appContext;

    public GMSFCMDelegate(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onToken(String token) {
        // A null or unchanged token does nothing.
        if (FcmRegistration.hasTokenChanged(appContext, token)) {
            FcmRegistration.storeToken(appContext, token);
            // If already registered, registration is always re-sent with the new token. If not
            // registered, registerIfNeeded runs only when push is enabled in root.json, and it
            // checks the flag again.
            if (FcmRegistration.isRegistered(appContext)) {
                // New token, registration needs updating.
                FcmRegistrationTasks.register(appContext);
            } else if (FcmRegistration.isPushEnabled(appContext)) {
                FcmRegistrationTasks.registerIfNeeded(appContext);
            }
        }
    }

    @Override
    public void onMessage(RemoteMessage remoteMessage) {
        // Missing keys come back as null. A payload with only "badge" is tracked and shows
        // nothing; in the background it also sets the badge.
        if (remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            String id = data.get("id");
            String message = data.get("message");
            String action = data.get("action");
            String parameter = data.get("parameter");
            String content = data.get("content");
            String badge = data.get("badge");
            handlePush(message, action, parameter, content, badge, id);
            updateBadge(badge);
        }
    }

    private void updateBadge(String badgeCount) {
        // The set-badge-count action runs only when no activity is in the foreground; with one in
        // front, the badge value is not applied here.
        if (getActiveActivity() == null && badgeCount != null) {
            new Action.Builder()
                    .setAction("set-badge-count")
                    .setParameter(badgeCount)
                    .buildAndPerform(appContext);
        }
    }

    protected void handlePush(String message, String action, String parameter, String content, String badge, String pushId) {
        // Tracking happens before the empty check, so pushes without a message are counted too.
        StatisticsTracker.getInstance(appContext).track("push-received", pushId);

        if (TextUtils.isEmpty(message)) {
            return; // We simply ignore this message.
        }
        FragmentActivity activity = getActiveActivity();
        // No foreground activity means a system notification; otherwise an in-app dialog is shown.
        if (activity == null) {
            showNotification(message, action, parameter, content, badge, pushId);
        } else {
            showDialog(activity, message, action, parameter, content);
        }
    }

    protected void showNotification(String message, String action, String parameter, String content, String badge, String pushId) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent intent = createPendingIntent(action, parameter, content, pushId);
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(appContext, "push")
                .setSmallIcon(LayoutResources.drawable.ic_message_notification)
                .setContentTitle(getAppLabel())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        ThemeResources theme = ThemeManager.getTheme(appContext);
        if (theme.hasColor("tint")) {
            // Lights blink in the theme's tint colour: 1000 ms on, 4000 ms off.
            builder.setLights(theme.getColorOrDefault("tint"), 1000, 4000);
        }
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Pattern: wait 0 ms, vibrate 200 ms, pause 500 ms, vibrate 200 ms.
        builder.setVibrate(new long[]{0, 200, 500, 200});
        builder.setContentIntent(intent);
        // A fixed id of 1 makes each new notification replace the previous one.
        nm.notify(1, builder.build());
    }

    protected void showDialog(FragmentActivity activity, String message, String action, String parameter, String content) {
        MessageDialogFragment msgDialog = MessageDialogFragment.newInstance(message, action, parameter, content);

        // Replace any dialog that is already showing.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Dialogs are tracked under the fragment tag "dialog", which is how an earlier one is
        // found and removed.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        msgDialog.show(ft, "dialog");
    }

    private String getAppLabel() {
        PackageManager pm = appContext.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A fixed fallback label is used when the package info cannot be found.
        String label = "DynApp";
        if (info != null) {
            label = (String) pm.getApplicationLabel(info);
        }
        return label;
    }

    protected PendingIntent createPendingIntent(String action, String parameter, String content, String id) {
        PendingIntent pending;
        // Without an action, the app's launch intent is used. With an action, DynappActivity is
        // opened with the action, parameter and content as extras.
        if (action == null) {
            // No action, simply start DynApp
            Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());

            // Let the app know this is from a push notification that was clicked.
            intent.putExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", true);
            intent.putExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID", id);
            // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
            // PendingIntent, whose extras are replaced by the latest push's values.
            pending = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(appContext, DynappActivity.class);
            intent.putExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", true);
            intent.putExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID", id);
            intent.putExtra("action", action);
            if (parameter != null) {
                intent.putExtra("parameter", parameter);
            }
            if (content != null) {
                intent.putExtra("content", content);
            }
            pending = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pending;
    }

    public FragmentActivity getActiveActivity() {
        // A foreground activity is returned only when the application object is a
        // DynappApplication; otherwise null, which is handled as the background case.
        Context ctx = appContext.getApplicationContext();
        if (ctx instanceof DynappApplication) {
            return ((DynappApplication) ctx).getForegroundActivity();
        }
        return null;
    }
}
