/*
 * Keeps one MediaRecorder and one MediaPlayer per caller-chosen key in process-wide static maps,
 * and tracks recording start times for each key. Each instance is created on first request and
 * reused until release frees it, so any number of views can share them by using an equal key. None
 * of the methods is synchronized.
 */
package se.lanteno.dynapp.view.form;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.util.HashMap;
import java.util.Map;

public class MediaManager {

    private static Map<Object, MediaRecorder> recorders = new HashMap<>();
    private static Map<Object, Long> recordStartTimes = new HashMap<>();
    private static Map<Object, MediaPlayer> players = new HashMap<>();

    /**
     * Creates the recorder lazily; the same instance comes back for an equal key until release is
     * called.
     */
    public static MediaRecorder getRecorder(Object key) {
        if (!recorders.containsKey(key)) {
            recorders.put(key, new MediaRecorder());
        }

        return recorders.get(key);
    }

    public static MediaPlayer getPlayer(Object key) {
        if (!players.containsKey(key)) {
            players.put(key, new MediaPlayer());
        }

        return players.get(key);
    }

    public static boolean isRecording(Object key) {
        // Recording state is read from the start-time map alone, not from the recorder itself.
        return recordStartTimes.containsKey(key);
    }

    public static long getStartTime(Object key) {
        // Call only while isRecording is true; a missing entry unboxes null and throws
        // NullPointerException.
        return recordStartTimes.get(key);
    }

    public static void setRecording(Object key, boolean recording, long startTime) {
        if (recording) {
            recordStartTimes.put(key, startTime);
        } else {
            recordStartTimes.remove(key);
        }
    }

    /**
     * Frees both native objects for the key and removes them from the maps, so the next get call
     * builds fresh ones. The recording start time is left in place; clear it with
     * setRecording(key, false, ...).
     */
    public static void release(Object key) {
        MediaRecorder recorder = recorders.get(key);
        if (recorder != null) {
            recorder.release();
            recorders.remove(key);
        }

        MediaPlayer player = players.get(key);
        if (player != null) {
            player.release();
            players.remove(key);
        }
    }
}
