/*
 * Tests how the app handles push intents delivered straight to FCMMessagingService, and how it
 * registers its push token with a local ContentServer. Each test starts a ContentServer on a free
 * port under a temporary folder, bootstraps the app, points its configuration at that port, and
 * clears the static push delegate and cached token. The message tests check three cases: a running
 * screen shows a dialog, no started screen gives a notification, and a badge value is broadcast to
 * launchers. The registration tests wait for FcmRegistration.isRegistered and then inspect the
 * server's recorded requests and its push-registrations backend.
 */
package se.lanteno.dynapp.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.server.ContentServer;

/**
 * Push messages handed to the app's messaging service as the push service would, and the push
 * registration at the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The server's content folder lives under the TemporaryFolder rule, so its data is removed
        // after each test.
        server = new ContentServer(folder.newFolder("content"), ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        // Port 0 lets the server pick a free port, and start returns the port it picked.
        int port = server.start(0);
        app = AppRun.bootstrap();
        AppConfig.configureFromUri(app, "event-switch://?hostname=127.0.0.1:" + port);
        // A new process: no delegate or token kept from an earlier test's application.
        setStatic(PushDelegateFactory.class, "delegate", null);
        setStatic(FcmRegistration.class, "cachedToken", null);
    }

    @After
    public void tearDown() {
        // Two tests turn auto-init on, and it is turned off again here.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        server.stop();
    }

    @Test
    public void aMessageInTheForegroundShowsADialogWhoseOkRunsItsAction() throws Exception {
        DynappActivity main = AppRun.start(null);
        // Waiting for the first screen's text puts a running activity in place before the message
        // arrives.
        AppRun.waitForTexts(main, "Lighthouse");

        deliver(message("Ferry is late", "view-text", "hours.txt", null));
        // Running the pending fragment transaction lets the dialog fragment be found by its tag.
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Ferry is late", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Clicking OK and then idling the main looper lets the message's view-text action start
        // its activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(app).getNextStartedActivity();
        DynappActivity shown = AppRun.show(next);
        // The new screen must show the first line of hours.txt, read from the app's assets in the
        // source tree.
        AppRun.waitForTexts(shown, new String(Files.readAllBytes(new File("src/main/assets/dynapp/data/hours.txt").toPath()), "UTF-8").trim().split("\n")[0]);
    }

    @Test
    public void aMessageInTheBackgroundIsANotificationWhoseTapOpensTheScreen() throws Exception {
        // No activity is started first, and the message carries id 7.
        deliver(message("Museum opens late", "view-text", "museum.txt", "7"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1, while the message id 7 travels in the tap
        // intent's extra.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("push", notification.getChannelId());
        assertEquals("Museum opens late", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the notification's PendingIntent fires on tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("7", tap.getStringExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID"));

        DynappActivity shown = AppRun.show(tap);
        AppRun.waitForTexts(shown, new String(Files.readAllBytes(new File("src/main/assets/dynapp/data/museum.txt").toPath()), "UTF-8").trim().split("\n")[0]);
    }

    @Test
    public void aBadgeValueSetsTheLauncherBadgeCount() throws Exception {
        // A receiver is registered for each of the two badge broadcast actions, so the badge code
        // finds a launcher that accepts them.
        for (String action : new String[] {"android.intent.action.BADGE_COUNT_UPDATE", "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            ResolveInfo receiver = new ResolveInfo();
            receiver.activityInfo = new ActivityInfo();
            receiver.activityInfo.packageName = "launcher.with.badges";
            receiver.activityInfo.name = "BadgeReceiver";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), receiver);
        }
        // The message has no text, action or id, only the badge value 3 given as a string.
        Intent message = message(null, null, null, null).putExtra("badge", "3");

        deliver(message);

        boolean sent = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // The check passes if any broadcast carries badge_count 3; -1 stands for a missing
            // extra.
            sent |= broadcast.getIntExtra("badge_count", -1) == 3;
        }
        assertTrue(sent);
    }

    @Test
    public void aNewTokenIsRegisteredAndUnregisterPushDeletesIt() throws Exception {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        AppRun.start(null);
        // The registration path ends with the app's installation id.
        final String path = "/push-registrations/" + AppConfig.getInstance(app).getInstallationId();

        Intent token = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-1");
        deliver(token);
        ContentServer.Request put = awaitRegistration();
        assertEquals("PUT", put.method);
        assertTrue(put.path.endsWith(path));
        JSONObject body = new JSONObject(put.body);
        assertEquals("token-1", body.getString("regId"));
        assertEquals("google", body.getString("deviceType"));
        // path.indexOf('/', 1) skips the leading slash. For /push-registrations/abc it is 19, so
        // the backend is looked up by /abc.
        assertNotNull(server.getBackend("push-registrations").get(path.substring(path.indexOf('/', 1))));

        // unregister-push opens no screen, so perform returns null.
        assertNull(AppRun.perform("{\"action\":\"unregister-push\"}"));
        // The DELETE runs in the background, so the test waits until the server has recorded a
        // second request.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getRequests().size() == 2;
            }
        });
        assertEquals("DELETE", server.getRequests().get(1).method);
        assertNull(server.getBackend("push-registrations").get(path.substring(path.indexOf('/', 1))));
    }

    @Test
    public void aLauncherTapRegistersTheStoredTokenAndBindsItToEnvVendorPushid() throws Exception {
        // What a publisher's google_api_key and google_app_id switch on.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Stored as the messaging service stores a new token, not yet registered at the server.
        FcmRegistration.storeToken(app, "token-2");
        AppRun.putItem(app, "config-push.json", "{\"content\":\"places.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + "\"itembindings\":[{\"view\":\"subtitle\",\"source\":\"$env_vendor_pushid\"}]}");
        AppRun.putItem(app, "root.json", "{\"action\":\"view-list\",\"config\":\"config-push.json\"}");

        // The launcher intent starts the main activity, which registers the stored token and shows
        // the list from root.json.
        DynappActivity main = AppRun.show(shadowOf(AppRun.launch()).getNextStartedActivity());

        ContentServer.Request put = awaitRegistration();
        assertEquals("PUT", put.method);
        assertTrue(put.path.endsWith("/push-registrations/" + AppConfig.getInstance(app).getInstallationId()));
        assertEquals("token-2", new JSONObject(put.body).getString("regId"));
        // The subtitle bound to $env_vendor_pushid shows the registered token.
        AppRun.waitForTexts(main, "token-2");
    }

    /** Waits until the app counts itself registered and returns the server's first request. */
    private ContentServer.Request awaitRegistration() throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FcmRegistration.isRegistered(app);
            }
        });
        // Only the first request is returned, so this holds only while the server recorded nothing
        // before the registration.
        return server.getRequests().get(0);
    }

    /**
     * Builds a messaging-event intent in which each null argument leaves its extra out; parameter
     * is set only together with action.
     */
    private static Intent message(String text, String action, String parameter, String id) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        if (text != null) {
            intent.putExtra("message", text);
        }
        if (action != null) {
            intent.putExtra("action", action).putExtra("parameter", parameter);
        }
        if (id != null) {
            intent.putExtra("id", id);
        }
        return intent;
    }

    /** Hands the intent to the app's messaging service, as the push service does. */
    private void deliver(Intent intent) {
        // The explicit component makes the intent target the app's own service class.
        intent.setClass(app, FCMMessagingService.class);
        // The service is created and sent the intent as a start command. Idling the main looper
        // then runs the work it posted, such as showing dialogs and starting activities.
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
