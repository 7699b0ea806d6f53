/*
 * Drives the media player service through the app's "mediaplayer" action under Robolectric. Each
 * command is performed as an app action, the service start intent that action sends is taken from
 * the application shadow and delivered through the service controller, and the main looper is
 * drained before anything is asserted. The shadow media player is given a fixed 3000 ms duration
 * for every data source, so a queued item can start and report its length. The service's private
 * player is read by reflection so the shadow's state can be checked after each command.
 */
package se.lanteno.dynapp.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import se.lanteno.dynapp.AppRun;

/** The "mediaplayer" action queues a stored audio item, plays, pauses and stops it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    @Test
    public void queuedStoredItemPlaysPausesAndStops() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "jingle.mp3", "audio bytes");
        // The provider answers every data source with a 3000 ms duration and a preparation delay
        // of 0, so preparation finishes at once when the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                return new MediaInfo(3000, 0);
            }
        });
        // create() only runs onCreate; commands reach the service later through startCommand in
        // command().
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();

        command(service, "{\"command\":\"queue\",\"uri\":\"data-items:///jingle.mp3\"}");
        command(service, "{\"command\":\"play\"}");
        // The field is read once, after play; the pause and stop checks look at this same player
        // instance.
        MediaPlayer player = player(service.get());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("playing", service.get().getStatus().getString("status"));
        // The provider's 3000 comes back as the string "3000" in the status's current entry.
        assertEquals("3000", service.get().getStatus().getJSONObject("current").getString("duration"));

        command(service, "{\"command\":\"pause\"}");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        command(service, "{\"command\":\"stop\"}");
        // END is the shadow state after release, so stop frees the player rather than only
        // stopping it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("stopped", service.get().getStatus().getString("status"));
    }

    @Test
    public void pauseWithNothingPlayingLeavesALaterPlayStopped() throws Exception {
        // Nothing is stored or queued here, so play has no item to start.
        AppRun.bootstrap();
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();

        command(service, "{\"command\":\"pause\"}");
        command(service, "{\"command\":\"play\"}");

        // A play after a pause on an empty service still reports "stopped".
        assertEquals("stopped", service.get().getStatus().getString("status"));
    }

    /** Performs a "mediaplayer" action in the app and hands the command it sends to the service. */
    private static void command(ServiceController<MediaPlayerService> service, String command) throws Exception {
        // The command object is spliced in as the value of a literal parameter.
        AppRun.perform("{\"action\":\"mediaplayer\",\"parameter\":{\"type\":\"literal\",\"value\":" + command + "}}");
        // Performing the action only records the start request; nothing runs the service until
        // startCommand below.
        Intent sent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1; the idle then runs whatever the service posted to the main
        // looper.
        service.withIntent(sent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaPlayer player(MediaPlayerService service) throws Exception {
        // The private field is looked up by name, so renaming "player" in the service breaks this
        // helper.
        Field field = MediaPlayerService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }
}
