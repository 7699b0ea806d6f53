package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.helpers.ContextUtils;
import se.lanteno.dynapp.helpers.RingerUtils;
import se.lanteno.dynapp.helpers.SetUtils;

public class PlayAudioActionHandler extends BaseActionHandler {

    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"playaudio"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (TextUtils.isEmpty(action.getParameter())) {
            return false;
        }

        String value = action.getParameter();
        DynappDataStore ds = new DynappDataStore(context);

        // Only play when the ringer mode is normal
        if (RingerUtils.isRingerNormal(context)) {
           MediaPlayer mp = RingerUtils.getMediaPlayer(context);
           if (mp != null) {
               // Makes the activity's hardware volume keys control the music stream that this
               // playback uses.
               if (context instanceof Activity) {
                   ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
               }
               
               if (ds.existsLocally(value)) {
                   // Try-with-resources closes the stream once setDataSource has taken the
                   // descriptor.
                   try (FileInputStream fis = new FileInputStream(ds.getFile(value))) {
                       mp.setDataSource(fis.getFD());
                       return prepareAndStart(mp);
                   } catch (IOException e) {
                       // An IOException is logged and falls through to the final false.
                       Timber.e(e, "Could not play data item: " + value);
                   }
               } else if (ContextUtils.isFileUrl(value)) {
                   try {
                       mp.setDataSource(value.substring("file://".length()));
                       return prepareAndStart(mp);
                   } catch (IOException e) {
                       Timber.e(e, "Could not play file: " + value);
                   }
               }
           }
       }

        return false;
    }

    /**
     * prepare blocks until the source is ready; its IOException propagates to the caller's catch,
     * so reaching the return means start was called.
     */
    private static boolean prepareAndStart(MediaPlayer mediaPlayer) throws IOException {
        mediaPlayer.prepare();
        mediaPlayer.start();
        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }
}
