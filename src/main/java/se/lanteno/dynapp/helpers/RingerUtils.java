/*
 * Reads the device ringer mode, and returns a media player obtained from the application object
 * when that object is a DynappApplication.
 */
package se.lanteno.dynapp.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import se.lanteno.dynapp.DynappApplication;

/**
 * Helper class for the Ringer
 */
public class RingerUtils {

    /**
     * Only RINGER_MODE_NORMAL gives true; silent, vibrate and any unknown mode all give false.
     */
    public static boolean isRingerNormal(Context context) {
        boolean isNormal;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (manager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                isNormal = false;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                isNormal = false;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                isNormal = true;
                break;
            default:
                isNormal = false;
                break;
        }
        return isNormal;
    }

    /**
     * Returns null when context is null or its application context is not a DynappApplication;
     * otherwise the result comes from obtainMediaPlayer.
     */
    public static MediaPlayer getMediaPlayer(Context context) {
        MediaPlayer player = null;
        if (context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof DynappApplication) {
                player = ((DynappApplication) appContext).obtainMediaPlayer();
            }
        }
        return player;
    }
}
