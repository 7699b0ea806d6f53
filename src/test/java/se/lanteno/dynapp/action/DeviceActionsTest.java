/*
 * Builds actions from JSON and performs them against Robolectric's package manager, which has no
 * apps until a test registers one. Each test installs a fake app that resolves the expected intent
 * and performs the action. It then reads the next started activity, broadcast or toast to check
 * the intent's action, data, type and extras. Other cases cover the false result when nothing
 * handles the intent, fallbacks when the preferred app is missing, document dialogs, and audio
 * that plays only with the ringer in normal mode.
 */
package se.lanteno.dynapp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.dialog.OpenDocumentDialog;

/** Actions that hand the user to another app on the device, performed through the app's dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

    /**
     * Bootstrapped anew before each test, so every action sees freshly bootstrapped content.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppRun.bootstrap();
    }

    /**
     * Shared with the other action tests. It builds the Action from the JSON with a null third
     * argument, performs it, and drains the main looper so that posted toasts and dialogs exist
     * before the assertions. It returns whether the action was handled.
     */
    static boolean perform(Context context, String json) throws Exception {
        boolean done = new Action.Builder().applyJson(context, new JSONObject(json), null).build(context).perform(context);
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** Installs an app on the device that takes the intent. */
    private void installAppFor(Intent intent, String packageName) {
        // A ResolveInfo with a package and an activity name, the package plus .Main, is enough for
        // the package manager to report a handler for the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent started() {
        // Takes the oldest activity start Robolectric recorded, or null when none is left, so each
        // call moves past the previous one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void phoneOpensTheDialerAndIsHiddenWithoutOne() throws Exception {
        // With no dialer installed, the phone action is not handled and starts nothing.
        assertFalse(perform(app, "{\"action\":\"phone\",\"parameter\":\"+4612345\"}"));
        assertNull(started());

        // The tel:0 URI only shapes the intent the fake dialer answers; the real number comes from
        // the action's parameter.
        installAppFor(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0")), "com.example.dialer");
        assertTrue(perform(app, "{\"action\":\"phone\",\"parameter\":\"+4612345\"}"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The parameter is appended to tel: unchanged, with the plus sign kept.
        assertEquals("tel:+4612345", dial.getDataString());
    }

    @Test
    public void smsOpensTheMessagingApp() throws Exception {
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:0")), "com.example.sms");
        assertTrue(perform(app, "{\"action\":\"sms\",\"parameter\":\"12345\"}"));
        Intent sms = started();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:12345", sms.getDataString());
    }

    @Test
    public void emailOpensTheMailApp() throws Exception {
        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "com.example.mail");
        assertTrue(perform(app, "{\"action\":\"email\",\"parameter\":\"info@example.com\"}"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
    }

    @Test
    public void webOpensTheUrlInTheBrowser() throws Exception {
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), "com.example.browser");
        assertTrue(perform(app, "{\"action\":\"web\",\"parameter\":\"https://example.com/news\"}"));
        // web and openurl both open a VIEW intent on the given URL.
        assertEquals("https://example.com/news", started().getDataString());
        assertTrue(perform(app, "{\"action\":\"openurl\",\"parameter\":\"https://example.com/a\"}"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
    }

    @Test
    public void directionsOpenTheMapWithTheDestination() throws Exception {
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=0")), "com.example.maps");
        assertTrue(perform(app, "{\"action\":\"directions\",\"parameter\":\"Main St 1\"}"));
        // Spaces in the destination become plus signs in the daddr value, so Main St 1 becomes
        // Main+St+1.
        assertEquals("http://maps.google.com/maps?daddr=Main+St+1", started().getDataString());
    }

    @Test
    public void openYoutubeFallsBackToTheBrowserWithoutTheYoutubeApp() throws Exception {
        // With activity checking on, startActivity throws when nothing resolves the intent, which
        // lets the fallback path run.
        shadowOf(app).checkActivities(true);
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc123")), "com.example.youtube");
        assertTrue(perform(app, "{\"action\":\"openyoutube\",\"parameter\":\"abc123\"}"));
        // A bare id is opened with the vnd.youtube scheme when an app handles it.
        assertEquals("vnd.youtube:abc123", started().getDataString());

        String video = "https://www.youtube.com/watch?v=xyz";
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse(video)), "com.example.browser");
        // For a full watch URL, the browser registered for that URL receives the intent and a
        // toast is also shown.
        assertTrue(perform(app, "{\"action\":\"openyoutube\",\"parameter\":\"" + video + "\"}"));
        assertEquals(video, started().getDataString());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openAppLaunchesThePackageElseItsSchemeElseTheFailAction() throws Exception {
        // The config names a package to launch, a scheme to open instead, and a fail action for
        // when neither can be used.
        AppRun.putItem(app, "config-openapp.json", "{\"package\":\"com.example.other\",\"scheme\":\"other://start\","
                + "\"failaction\":{\"action\":\"toast\",\"parameter\":\"Other app missing\"}}");
        String openApp = "{\"action\":\"openapp\",\"config\":\"config-openapp.json\"}";

        // Not installed: the scheme is opened.
        assertTrue(perform(app, openApp));
        // The package is not installed yet, so the scheme's URI is the one opened.
        assertEquals("other://start", started().getDataString());

        // Installed: its launch activity starts.
        installAppFor(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"),
                "com.example.other");
        assertTrue(perform(app, openApp));
        // Once installed, the started component belongs to the package rather than to the scheme.
        assertEquals("com.example.other", started().getComponent().getPackageName());

        // Without a scheme and the app: the fail action runs.
        AppRun.putItem(app, "config-openapp2.json", "{\"package\":\"com.example.none\","
                + "\"failaction\":{\"action\":\"toast\",\"parameter\":\"Other app missing\"}}");
        // Running the fail action still counts as handled, so perform returns true.
        assertTrue(perform(app, "{\"action\":\"openapp\",\"config\":\"config-openapp2.json\"}"));
        assertEquals("Other app missing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheTextToOtherApps() throws Exception {
        DynappActivity activity = AppRun.start(null);
        // The parameter is a literal whose value is itself JSON text holding content and title.
        assertTrue(perform(activity, "{\"action\":\"share\",\"parameter\":{\"type\":\"literal\","
                + "\"value\":\"{\\\"content\\\":\\\"Look at this\\\",\\\"title\\\":\\\"News\\\"}\"}}"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Without content, or without a parameter, nothing is shared.
        assertFalse(perform(activity, "{\"action\":\"share\",\"parameter\":{\"type\":\"literal\",\"value\":\"{\\\"title\\\":\\\"News\\\"}\"}}"));
        assertFalse(perform(activity, "{\"action\":\"share\"}"));
        // Neither of the failed shares recorded an activity start.
        assertNull(started());
    }

    @Test
    public void addCalendarEventInsertsTheConfiguredEvent() throws Exception {
        // A calendar app must answer an insert on the events URI for the action to proceed.
        installAppFor(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), "com.example.calendar");
        // The config gives the pattern used to parse the start and end strings, plus the title,
        // location and all-day flag.
        AppRun.putItem(app, "config-event.json", "{\"dateformat\":\"yyyy-MM-dd HH:mm\",\"startdate\":\"2026-05-01 10:00\","
                + "\"enddate\":\"2026-05-01 12:00\",\"title\":\"Meeting\",\"location\":\"Hall A\",\"allday\":\"false\"}");
        assertTrue(perform(AppRun.start(null), "{\"action\":\"add-calendar-event\",\"config\":\"config-event.json\"}"));

        Intent insert = started();
        // The expected times are parsed with the config's pattern and compared as epoch
        // milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(format.parse("2026-05-01 10:00").getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(format.parse("2026-05-01 12:00").getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Meeting", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall A", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void openDocumentShowsAStoredItemWithItsTypeOrWarnsWithoutAViewer() throws Exception {
        AppRun.putItem(app, "guide.pdf", "%PDF-1.4 guide");
        // Robolectric's MimeTypeMap starts without mappings, so pdf is mapped to application/pdf
        // here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        DynappActivity activity = AppRun.start(null);
        // Stored items are offered to the viewer through a content provider whose authority is the
        // package name plus .DataItemContentProvider.
        Uri document = Uri.parse("content://" + app.getPackageName() + ".DataItemContentProvider/guide.pdf");
        installAppFor(new Intent(Intent.ACTION_VIEW).setDataAndType(document, "application/pdf"), "com.example.pdf");
        shadowOf(app).checkActivities(true);

        assertTrue(perform(activity, "{\"action\":\"opendocument\",\"parameter\":\"guide.pdf\"}"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(document, view.getData());
        assertEquals("application/pdf", view.getType());

        // With the viewer removed, the action is still handled but shows a warning dialog that
        // names the file.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(document, "application/pdf"), "com.example.pdf");
        assertTrue(perform(activity, "{\"action\":\"opendocument\",\"parameter\":\"guide.pdf\"}"));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertTrue(String.valueOf(shadowOf(warning).getMessage()).contains("guide.pdf"));
    }

    @Test
    public void openDocumentOffersToFetchAnItemNotStored() throws Exception {
        DynappActivity activity = AppRun.start(null);
        assertTrue(perform(activity, "{\"action\":\"opendocument\",\"parameter\":\"manual.pdf\",\"title\":\"Manual\"}"));
        // An item that is not stored is offered as a dialog fragment tagged dialog.
        OpenDocumentDialog dialog = (OpenDocumentDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A sync status that arrives after the screen dropped the dialog is ignored.
        activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitNow();
        // The test passes if this call returns without throwing on the detached fragment.
        dialog.onStatusChanged(0, "done");
    }

    @Test
    public void setBadgeCountTellsTheLauncher() throws Exception {
        // A home app and a receiver filtering the badge-count broadcast are registered under the
        // same package.
        installAppFor(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "fr.neamar.kiss");
        ComponentName badges = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        assertTrue(perform(app, "{\"action\":\"set-badge-count\",\"parameter\":\"7\"}"));
        // The most recent broadcast is the one the action sent.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(7, badge.getIntExtra("badge_count", 0));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        // A count that is not an integer is not handled.
        assertFalse(perform(app, "{\"action\":\"set-badge-count\",\"parameter\":\"many\"}"));
    }

    @Test
    public void playAudioPlaysAStoredItemWhenTheRingerIsNormal() throws Exception {
        AppRun.putItem(app, "chime.mp3", "ID3 chime");
        // Every data source reports a 1000 ms duration and no preparation delay, so a created
        // player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects every MediaPlayer created, so the test can count them and check that one is
        // playing.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent mode nothing is played and the action is not handled.
        assertFalse(perform(app, "{\"action\":\"playaudio\",\"parameter\":\"chime.mp3\"}"));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertTrue(perform(app, "{\"action\":\"playaudio\",\"parameter\":\"chime.mp3\"}"));
        // Exactly one player exists, made by the second perform, so the silent attempt created
        // none.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }
}
