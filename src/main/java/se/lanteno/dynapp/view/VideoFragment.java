/*
 * Plays a video from the page context or from a URL, and keeps the player across configuration
 * changes. onCreate retains the instance, so a later onCreateView moves the existing VideoView
 * into the new layout and skips loading. Only the first creation calls isDirty, which resolves the
 * content id and sets the video URI. onPrepared hides the progress bar, seeks to any saved
 * position and starts playback depending on that position and the autoplay setting, then attaches
 * a MediaController. showError switches between the video and the themed error text.
 */
package se.lanteno.dynapp.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.binder.BindingResolver;

public class VideoFragment extends DynappBaseFragment implements MediaPlayer.OnPreparedListener {
	private static final String TAG = VideoFragment.class.getSimpleName();
	
	private ProgressBar progressBar2;

	private VideoView video;

	private TextView errorView;
	
	/**
	 * Saved playback position in ms; -1 means there is none.
	 */
	private int currentTime = -1;
	
	/**
	 * Returns the error text: "errormessage" from the config, resolved against the content list,
	 * with a default when the config or key is missing.
	 */
	private String getStateJson() {
		JSONObject config = this.getConfig();
		if (config == null)
			return "Failed to load video";
		String errorMessage = config.optString("errormessage", "Failed to load video");
		return BindingResolver.resolveString(getActivity(), errorMessage, this.getContentList());
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
        progressBar2.setVisibility(View.GONE);
		boolean begin;
		// A saved position always resumes playback. Otherwise "autoplay" decides, defaulting to
		// true, including when there is no config.
		if (this.currentTime != -1)
			begin = true;
		else
			begin = this.getConfig() != null ? this.getConfig().optBoolean("autoplay", true) : true;
		if (this.currentTime != -1) {
			mp.seekTo(this.currentTime);
        }
		if (begin)
			mp.start();
		MediaController mediaController = new MediaController(getActivity());
		mediaController.setKeepScreenOn(true);
		video.setMediaController(mediaController);
		mediaController.setAnchorView(video);
		// When playback does not start by itself, the controller is shown so the user has a way to
		// start it.
		if (!begin)
			mediaController.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// setRetainInstance throws IllegalStateException when the fragment cannot be retained,
			// such as when it is nested; the exception is ignored and the fragment is then not
			// retained.
			this.setRetainInstance(true);
		} catch (IllegalStateException e) { }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved in ms under "currentTime" and read back in onCreateView. Skipped while the
		// VideoView does not exist yet.
		if (video != null)
			outState.putInt("currentTime", video.getCurrentPosition());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean create = true;
		
		View v = super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(AppResources.LayoutIds.video_layout, (ViewGroup)v.findViewById(AppResources.IdRes.content), true);

		// The retained VideoView still has its old FrameLayout parent and must be removed before
		// it can be added again.
		if (video != null) {
			// Reuse the existing video view; detach it from its previous container
			create = false;
			((FrameLayout)video.getParent()).removeView(video);
		} else {
			video = new VideoView(getActivity());

			FrameLayout.LayoutParams vLp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			vLp.gravity = Gravity.CENTER;
			video.setLayoutParams(vLp);

		}
		((FrameLayout)layout.findViewById(AppResources.IdRes.videoContainer)).addView(video, 0);
        progressBar2 = (ProgressBar)layout.findViewById(AppResources.IdRes.progress);
		errorView = (TextView)layout.findViewById(AppResources.IdRes.error);
		ThemeViewStyler styler = new ThemeViewStyler(this.getActivity(), this.getBindingHelper() , layout);
		styler.setTextViewStyle(AppResources.IdRes.error, "error");
		errorView.setText(this.getStateJson());
        // Info events are handled only on API 17 and up, where buffering start and end toggle the
        // progress bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            video.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            progressBar2.setVisibility(View.GONE);
                            return true;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            progressBar2.setVisibility(View.VISIBLE);
                            return true;
                    }
                    return false;
                }
            });
        }
		// Restores the position saved by onSaveInstanceState; onPrepared reads currentTime to seek
		// again and resume playback.
		if (savedInstanceState != null) {
			currentTime = savedInstanceState.getInt("currentTime", -1);
			if (currentTime != -1)
				video.seekTo(currentTime);
		}
		// A reused video keeps its URI and state, so it is not reloaded.
		if (create)
			this.isDirty();
		return this.configureContainer(v);
	}

	protected void isDirty(){
		// Resets to showing the video before loading. An empty content id returns below with
		// nothing loaded.
		this.showError(false);
		String path = this.resolveContentId();
		
		if (TextUtils.isEmpty(path)) {
			Log.w(TAG, "No content");
			return;
		}
		video.setOnPreparedListener(this);
		Uri target = null;
		// Local content is turned into a URI by the page context; any other path is parsed as a
		// URI as it stands.
		if (this.getPageContext().existsLocally(path)) {
			try {
				target = this.getPageContext().getUri(path);
			} catch (IOException e) {
				this.showError(true);
				Log.e(TAG, "Could not load video", e);
			}
		} else {
			target = Uri.parse(path);
		}
		if (target != null) {
	        video.setVideoURI(target);
			// The progress bar is shown only on API levels that also have the info listener;
			// onPrepared hides it on every level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				progressBar2.setVisibility(View.VISIBLE);
		}
		else
			this.showError(true);
	}

	
	protected void showError(boolean showError) {
		if (showError) {
			errorView.setVisibility(View.VISIBLE);
			video.setVisibility(View.GONE);
		} else {
			errorView.setVisibility(View.GONE);
			video.setVisibility(View.VISIBLE);
		}
	}
	
	public static class Factory implements ScreenProvider {
		@Override
        public Fragment createFragment(Action action) { return this.createVideo(action); }
		@Override
		public ScreenType getScreenType() { return ScreenType.DETAIL; }
		/**
		 * Registers the player as a DETAIL screen; createVideo attaches the action to a new
		 * instance.
		 */
		public VideoFragment createVideo(Action action) { return (VideoFragment)DynappBaseFragment.attachAction(new VideoFragment(), action); }
	}
	
}
