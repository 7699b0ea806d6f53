/*
 * Plays a queue of JSON audio items through a single Android MediaPlayer, driven by JSON commands
 * from onStartCommand or by direct calls through the LocalBinder. The scheme of each item's "uri"
 * decides how its data reaches the player: remote data objects with an auth header, backend files
 * downloaded to a cache file first, local data-store files, or any other URI passed on as is.
 * play() takes the next item and prepares it asynchronously, onPrepared starts it, and
 * onCompletion and onError move on to the next item. The state field and currentItem together
 * decide what play() does, so every path that ends an item resets both.
 */
package se.lanteno.dynapp.mediaplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.host.ActivityDelegate;
import se.lanteno.dynapp.view.auth.AuthRequirement;

/**
 * Service that plays queued audio items with the Android media player.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ThemeUpdateListener {

    private static final String LOG_TAG = MediaPlayerService.class.getSimpleName();
    /**
     * Action of the local broadcast that AudioDownloadTask sends when a backend file has been
     * downloaded; TempFileReceiver listens for it.
     */
    public static final String AUDIO_LOADED_ACTION =
            MediaPlayerService.class.getCanonicalName() + "-audioloaded";

    /**
     * Maps backend names, which are the URI authorities of backend items, to bundle paths. It is
     * null if loadConfig failed, and a backend item then ends in the NullPointerException handler
     * of play().
     */
    private JSONObject backendConfig;
    /**
     * The item being prepared, played or paused. While it is non-null, play() doesn't poll the
     * queue, and onPrepared writes the item's duration into it.
     */
    private JSONObject currentItem;
    private PlaybackState state; //See enum below
    private boolean foreground; //is notification active?
    private final TempFileReceiver stateReceiver = new TempFileReceiver();
    
    /**
     * Random for each service instance, and passed to every DynappDataStore sync call and to the
     * data store that loadConfig uses.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Items waiting to play. play() removes the head before preparing it, so the current item is
     * never in this queue.
     */
    private Queue<JSONObject> queue = new LinkedList<JSONObject>(); //playback list
    private MediaPlayer player = null; //instance of Androids MediaPlayer.
    /**
     * Cache file of the current backend download. play() sets it, TempFileReceiver reads it and
     * onDestroy deletes it.
     */
    private String tempFilePath = null;
    /**
     * Backend config name taken from root.json on the first successful load; onDestroy clears it.
     */
    private String backendsName = null;
    private final IBinder binder = new LocalBinder();
    
    /**
     * NO_ACTIVE_AUDIO lets play() start the next queued item, PAUSED_ACTIVE_AUDIO lets it resume,
     * and ACTIVE_AUDIO makes it do nothing.
     */
    private static enum PlaybackState {
        NO_ACTIVE_AUDIO, ACTIVE_AUDIO, PAUSED_ACTIVE_AUDIO
    }

    /**
     * Local binder to call methods of the Service from an Activity.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the instance of the service.
         * @return The Service instance.
         */
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public void onThemeUpdated(String theme) {
        // A theme change reads root.json and the backend configuration again, so later backend
        // items use the new bundle paths.
        loadConfig();
    }

    /**
     * Loads the backend configuration named in the app configuration.
     */
    private void loadConfig() {
        // Cleared first so that a read or parse failure leaves no stale configuration behind.
        backendConfig = null;
        try {
            DynappDataStore dataStore = new DynappDataStore(this, sessionId);
            JSONObject appConfig = new JSONObject(
                    dataStore.readVerifiedString("root.json"));
            // Only the first load that gets this far stores the name and syncs its key. The next
            // statement reads the name from the current root.json in either case.
            if (backendsName == null) {
                backendsName = appConfig.getString("backends");
                DynappDataStore.syncKeyValue(this, sessionId, backendsName);
            }
            backendConfig = new JSONObject(dataStore.readVerifiedString(appConfig.getString("backends")));
            
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Couldn't read appconfiguration.", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't read appconfiguration.", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) { //OnPreparedListener interface
        // Runs only while the service still holds a player.
        if (this.player != null) {
            this.player.start();
            int duration = this.player.getDuration();
            try {
                // The duration is stored as a string of milliseconds, so a three-minute track
                // gives "180000", and getStatus shows it in the "current" item.
                currentItem.put("duration", Integer.toString(duration));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Couldn't set duration in JSON", e);
            }
        }
        
    }

    /**
     * Called when media file finishes playback. Starts next file in playlist if exists.
     * @param player The player instance.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Clearing state and currentItem is what lets play() poll the next item. reset() returns
        // the same player to its idle state so it can take a new data source.
        state = PlaybackState.NO_ACTIVE_AUDIO;
        currentItem = null;
        this.player.reset();
        // An empty queue releases the player and leaves the foreground; otherwise the next item
        // starts straight away.
        if (queue.isEmpty()) {
            releasePlayer();
        } else {
            play();
        }
    }

    /**
     * Error listener for MediaPlayer.
     * @param player The player instance.
     * @param what What happened?
     * @param extra A second more detailed error code.
     * @return True if the error was handled.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        boolean errorHandled = false;
        // Once the media server has died the old player can't be used, so it is dropped and play()
        // builds a new one for the next queued item. The item that was playing is not put back in
        // the queue.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) { //If server dies media still in queue.
            player.release();
            this.player = null; //Restart playback with existing queue, cross fingers and hope for best.
            currentItem = null;
            state = PlaybackState.NO_ACTIVE_AUDIO;
            Log.e(LOG_TAG, "Media player server died");
            play();
            errorHandled = true;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                Log.e(LOG_TAG, "Media file couldn't be played");
            } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                Log.e(LOG_TAG, "Media file is malformed");
            } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                Log.e(LOG_TAG, "Media file feature is unsupported");
            } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                Log.e(LOG_TAG, "Media player timed out error");
            }
            errorHandled = true;
            onCompletion(this.player);
        }
        // Any other what code returns false, which lets MediaPlayer call onCompletion itself.
        return errorHandled;
    }

    /** {@inheritDoc}. */
    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /** {@inheritDoc}. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without this action, and the null intent of a sticky restart, do nothing. The
        // content extra must be a JSON object with a "command" field, and JSON errors are only
        // logged.
        if (intent != null && "mediaplayerCommand".equals(intent.getAction())) {
                try {
                    JSONObject command = new JSONObject(intent.getStringExtra("content"));
                    String operation = command.getString("command");
                    // "queue" only appends an item; a separate "play" command starts playback.
                    if ("queue".equals(operation)) {
                        enqueue(command);
                    } else if ("play".equals(operation)) {
                        play();
                    } else if ("pause".equals(operation)) {
                        pause();
                    } else if ("stop".equals(operation)) {
                        stop();
                    } else if ("emptyqueue".equals(operation)) {
                       // Only the waiting items are dropped, and the current item keeps playing.
                       queue = new LinkedList<JSONObject>();
                    } else if ("queueatposition".equals(operation)) {
                        // Skips position items from the head, then stops the current item and
                        // plays the new head. For a queue [a, b, c] and position 2, a and b are
                        // dropped and c starts. A position at or beyond the queue size empties the
                        // queue, and nothing plays.
                        int position = command.getInt("position");
                        for (int i = 0; i < position && !queue.isEmpty(); i++) {
                            queue.poll();
                        }
                        stop();
                        if (!queue.isEmpty()) {
                            play();
                        }
                    } else if ("seekto".equals(operation)) {
                        int msec = command.getInt("seektomsec");
                        try {
                            // Seeking needs a player that isn't stopped. An IllegalStateException,
                            // for example from a player that is still preparing, is only logged.
                            if (player != null && state != PlaybackState.NO_ACTIVE_AUDIO) {
                                player.seekTo(msec);
                            }
                        } catch (IllegalStateException e) {
                            Log.e(LOG_TAG, "MediaPlayer in illegal state for seekTo", e);
                        }
                    } else if ("setvolume".equals(operation) && player != null) {
                        // The same value goes to both channels. With no player the command matches
                        // no branch and is ignored.
                        float volume = (float) command.getDouble("volume");
                        player.setVolume(volume, volume);
                    }

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Couldn't reconvert string to JSON", e);
                }
            }
        // START_STICKY asks Android to recreate the service after it is killed and to deliver a
        // null intent, which the check above ignores.
        return START_STICKY;
    }

    //Public methods for Media player control-------------------------------------------------------
    /**
     * Adds an item to the playback queue.
     * 
     * @param item The item to enqueue.
     */
    public void enqueue(JSONObject item) {
        queue.add(item);
    }

    /**
     * Removes temp file.
     */
    private void deleteTempFile() {
        // Does nothing when no backend download has set a path.
        if (tempFilePath != null) {
            new File(tempFilePath).delete();
            tempFilePath = null;
        }
    }


    /**
     * Starts playback of current item, or starts playback of next item in queue if exists.
     */
    public void play() {
        // A new item starts only when nothing is active or paused. A paused item is resumed by the
        // second branch, and an active one is left alone.
        if (!queue.isEmpty() && state == PlaybackState.NO_ACTIVE_AUDIO) {
            if (player == null) {
                player = new MediaPlayer();
            }
            // The head is removed before setup, so an item whose setup throws is dropped, and the
            // method returns with state still NO_ACTIVE_AUDIO.
            if (currentItem == null) {
                JSONObject item = queue.poll();
                try {
                    // The listeners are set for every new item because a released player is
                    // replaced by a fresh MediaPlayer.
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setOnCompletionListener(this);
                    player.setOnPreparedListener(this);
                    player.setOnErrorListener(this);
                    Uri uri = Uri.parse(item.getString("uri"));
                    String scheme = uri.getScheme();
                    // For data-objects, AppConfig turns the URI path into a full URL, and the
                    // player streams it with the authorization header.
                    if ("data-objects".equals(scheme)) {
                        AppConfig config = AppConfig.getInstance(this);
                        Uri actualUri = Uri.parse(config.getDataObjectUrl(uri.getPath()));

                        Map<String, String> headers = new HashMap<String, String>();
                        Header basicAuthHeader = config.getAuthHeader();
                        headers.put(basicAuthHeader.getName(), basicAuthHeader.getValue());
                        player.setDataSource(getBaseContext(), actualUri, headers);
                        player.prepareAsync();
                        currentItem = item;
                    } else if ("backend".equals(scheme)) {
                        String authority = uri.getAuthority();
                        String itemPath = uri.getPath();
                        tempFilePath = getCacheDir().getCanonicalPath() + "/tmpaudio";                       
                        String bundlePath = backendConfig.getString(authority);
                        AuthRequirement authRequirement = new AuthRequirement(bundlePath, null);
                        RequestSource source = new HttpRequestSource(tempFilePath, authRequirement,
                                itemPath, this);
                        Intent downloadFinished = new Intent(AUDIO_LOADED_ACTION);
                        downloadFinished.putExtra("audioloaded", tempFilePath);
                        IntentFilter intentFilter = new IntentFilter(AUDIO_LOADED_ACTION);
                        // The receiver is registered before the task runs, so it is in place when
                        // onPostExecute sends the broadcast on the main thread.
                        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, intentFilter);
                        new AudioDownloadTask(downloadFinished, this).execute(source);
                        currentItem = item;
                    } else if ("data-items".equals(scheme)) {
                        String path = uri.getPath();
                        DynappDataStore dataStore = new DynappDataStore(this);
                        FileInputStream data = new FileInputStream(dataStore.getFile(path));
                        try {
                            player.setDataSource(data.getFD());
                        } finally {
                            // The stream is closed as soon as setDataSource has returned.
                            data.close();
                        }
                        player.prepareAsync();
                        currentItem = item;
                    } else {
                        // Any other scheme is passed to MediaPlayer unchanged.
                        player.setDataSource(this, uri);
                        player.prepareAsync();
                        currentItem = item;
                    }
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, "Incomplete audiodata", e);
                    return;
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Could not parse JSON data for audio resource", e);
                    return;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Could not play audio resource", e);
                    return;
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "Media player in illegal state", e);
                    return;
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Illegal argument when trying to use media player", e);
                    return;
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "Security exception when setting audio resource", e);
                    return;
                }
            }
            // ACTIVE_AUDIO is set while preparing or downloading is still under way; the sound
            // only starts later, in onPrepared.
            state = PlaybackState.ACTIVE_AUDIO;
            //Start as foreground service
            startForegroundNotification();
        } else if (state == PlaybackState.PAUSED_ACTIVE_AUDIO) {
            // Resuming needs no new preparation because the paused player keeps its position.
            player.start();
            state = PlaybackState.ACTIVE_AUDIO;
            startForegroundNotification();
        }

    }

    /**
     * Creates media player notification and runs the service in the foreground.
     */
    private void startForegroundNotification() {
        // The foreground flag stops the notification from being built twice; pause and
        // releasePlayer clear it.
        if (!foreground) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
            builder.setSmallIcon(AppResources.DrawableRes.icon);
            builder.setContentTitle(this.getText(AppResources.StringIds.dynapp_audio));
            // Tapping the notification opens the app through ActivityDelegate's launcher intent
            // and reuses the activity if it is already on top.
            Intent notificationIntent = ActivityDelegate.createIntent(this);
            notificationIntent.addCategory(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            startForeground(1195372, notification);
            foreground = true;
        }
    }

    /**
     * Pauses the audio player, resume with play.
     */
    public void pause() {
        if (player != null) {
            // Pausing also removes the notification, and play() brings it back when it resumes.
            player.pause();
            state = PlaybackState.PAUSED_ACTIVE_AUDIO;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }


    /**
     * Stops and releases instance of Androids MediaPlayer.
     */
    public void stop() {
        if (player != null) {
            try {
                // stop() throws IllegalStateException in some player states, such as while
                // preparing, and the release still follows.
                player.stop();
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "MediaPlayer in illegal state for stop", e);
            }
        }
        // The queue is kept, so a later play() starts its next item.
        releasePlayer();
    }

    /**
     * Releases the player and resets the playback state.
     */
    private void releasePlayer() {
        // The queue is left as it is, and with player null play() creates a new MediaPlayer for
        // the next item.
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        state = PlaybackState.NO_ACTIVE_AUDIO;
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /** {@inheritDoc}. */
    @Override
    public void onCreate() {
        currentItem = null;
        state = PlaybackState.NO_ACTIVE_AUDIO;
        foreground = false;
        // These sync calls run before loadConfig, which reads root.json and the backends file from
        // the data store.
        DynappDataStore.syncItem(this, this, sessionId);
        DynappDataStore.syncKeyValue(this, sessionId, "root.json");
        loadConfig();
    }

    /**
     * Release all resources and change state when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Set defaults for all fields.
        if (state == PlaybackState.ACTIVE_AUDIO) {
            // Only an active player is stopped, and any remaining player is released next.
            player.stop();
        }
        if (player != null) {
            player.release();
        }
        currentItem = null;
        state = PlaybackState.NO_ACTIVE_AUDIO;
        foreground = false;
        // Unregistered here in case a backend download was still pending.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        // The cached backend audio file is removed together with the service.
        deleteTempFile();
        DynappDataStore.syncKey(this, sessionId);
        backendsName = null;
    }

    /**
     * Returns media players current status as JSON-object.
     * status: status of player, ie what state, stopped, playing, paused, or unknown.
     * current: the item currently playing or null
     * playlist: resources to come
     * progress: milliseconds elapsed in current audio item.
     * 
     * @return JSON representation of MediaPlayer status.
     */
    public JSONObject getStatus() {
        JSONObject status = new JSONObject();
        String statusText;

        switch (state) {
        case NO_ACTIVE_AUDIO:
            statusText = "stopped";
            break;
        case ACTIVE_AUDIO:
            statusText = "playing";
            break;
        case PAUSED_ACTIVE_AUDIO:
            statusText = "paused";
            break;
        default:
            statusText = "unknown";
        }

        try {
            status.put("status", statusText);
            // org.json removes a key whose value is null, so "current" is missing while nothing is
            // loaded.
            status.put("current", currentItem);
            // A snapshot of the waiting items in play order, without the current one.
            status.put("playlist", new JSONArray(queue));
            int current = 0;
            // The position is read only while an item is loaded or paused. "progress" is
            // milliseconds as a string, and "0" when stopped.
            if (state == PlaybackState.ACTIVE_AUDIO || state == PlaybackState.PAUSED_ACTIVE_AUDIO) {
                current = player.getCurrentPosition();
            }
            status.put("progress", Integer.toString(current));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error writing media player status to JSONObject.", e);
        }
        return status;
    }
    
    /**
     * Handles the download result for the current backend item. It unregisters itself first, so
     * each registration in play() handles exactly one broadcast.
     */
    public class TempFileReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(MediaPlayerService.this).unregisterReceiver(this);
            // A missing success extra counts as success.
            if (intent.getBooleanExtra("success", true)) {
                if (player != null) {
                    FileInputStream data = null;
                    try {
                        data = new FileInputStream(tempFilePath);
                        // The downloaded file is handed over by descriptor and prepared, and
                        // onPrepared then starts it.
                        player.setDataSource(data.getFD());
                        player.prepareAsync();
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, "Temporary file not found.", e);
                        // If the file can't be opened, the item is dropped and play() moves on to
                        // the next queued one.
                        releasePlayer();
                        play();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Can't read temporary file.", e);
                        releasePlayer();
                        play();
                    } finally {
                        if (data != null) {
                            try {
                                data.close();
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "Can't close temporary file.", e);
                            }
                        }
                    }
                } else {
                    Log.e(LOG_TAG, "No player.");
                }
            } else {
                // A failed download skips the item: releasing resets state and currentItem, so
                // play() takes the next queued item.
                releasePlayer();
                play();
            }
        }
    }
}
