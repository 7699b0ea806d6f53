/*
 * Plays one locally stored audio file on a detail screen that has a single play/stop button.
 * onCreate prepares a MediaPlayer from the page's stored file before any view exists. onCreateView
 * then wires the button only if that player was prepared, and disables it otherwise. The player
 * field is shared by the other callbacks: onPause pauses it, onCompletion resets the button icon,
 * and onDestroy stops and releases it. The nested factory builds the fragment with its Action
 * attached and registers it as a detail screen.
 */
package se.lanteno.dynapp.view;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;

public class AudioFragment extends DynappBaseFragment implements MediaPlayer.OnCompletionListener {
    private static final String TAG = AudioFragment.class.getSimpleName();
    private MediaPlayer player;
    private ImageView playStopButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // The player stays null when the resolved content is not stored locally, and that null
            // later disables the button.
            final String content = resolveContentKey();
            if(getPageContext().existsLocally(content)) {
                final FileInputStream audioInput = new FileInputStream(getPageContext().getFile(content));
                try {
                    // Make keys control sound volume of this stream.
                    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

                    player = new MediaPlayer();
                    // The player reads from the descriptor during prepare, so the stream is closed
                    // in the finally block only after prepare has run. A failure in either step
                    // falls through to the catch.
                    player.setDataSource(audioInput.getFD());
                    player.prepare();
                    player.setOnCompletionListener(this);
                } finally {
                    audioInput.close();
                }
            }
        } catch(IOException e) {
            Log.e(TAG, "Failed to load audio.", e);
            // Releasing the half-built player and setting the field to null makes onCreateView
            // treat a failed load the same as missing audio.
            if(player != null) {
                player.release();
            }
            player = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause audio.
        if(player != null && player.isPlaying()) {
            // Swaps the icon so that the button offers play again when the user returns to the
            // fragment.
            player.pause();
            playStopButton.setImageResource(AppResources.DrawableRes.ic_media_play);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Expand audio player into content area.
        final ViewGroup contentArea = (ViewGroup) view.findViewById(AppResources.IdRes.content);
        final View audioPager = inflater.inflate(AppResources.LayoutIds.audio, contentArea, true);

        // Style audio view.
        getBindingHelper().applyBackground(getActivity(), audioPager, "tint");

        playStopButton = (ImageView) audioPager.findViewById(AppResources.IdRes.playStop);
        if(player != null) {
            playStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pausing works as stop here: the next press seeks to zero, so playback always
                    // restarts from the beginning instead of resuming.
                    if(player.isPlaying()) {
                        player.pause();
                        playStopButton.setImageResource(AppResources.DrawableRes.ic_media_play);
                    } else {
                        player.seekTo(0);
                        player.start();
                        playStopButton.setImageResource(AppResources.DrawableRes.ic_media_stop);
                    }
                }
            });
        } else {
            playStopButton.setEnabled(false);
        }

        return configureContainer(view);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback has finished, so the button must show play again to offer a restart.
        playStopButton.setImageResource(AppResources.DrawableRes.ic_media_play);
    }

    /**
     * Lets the screen registry build audio screens. Each fragment gets its Action attached and is
     * reported as a detail screen.
     */
    public static class AudioFragmentFactory implements ScreenProvider {
        @Override
        public android.support.v4.app.Fragment createFragment(Action action) {
            return newFragment(action);
        }

        public AudioFragment newFragment(final Action action) {
            return (AudioFragment) DynappBaseFragment.attachAction(new AudioFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }
    }
}
