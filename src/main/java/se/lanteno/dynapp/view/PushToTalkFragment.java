/*
 * Records audio while a button is held and uploads it on release. The touch listener starts
 * recording on press, or asks for the microphone permission if it is missing, and stops on release
 * or cancel. A non-null recorder marks a recording in progress. recording and startTime belong to
 * that same session. stopRecording either uploads the file or deletes it, and onPause ends any
 * open session without uploading.
 */
package se.lanteno.dynapp.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.backend.BackendRegistry;
import se.lanteno.dynapp.helpers.AudioHelper;
import se.lanteno.dynapp.host.MediaUploader;
import se.lanteno.dynapp.permission.PermissionDeniedListener;
import se.lanteno.dynapp.view.auth.AuthRequirement;

/**
 * Push to talk: records from the microphone while the button is held and, on release, uploads
 * the recording with MediaUploader below "path" of the backend "backend" (default "default"),
 * with "sender" and the duration as metadata.
 */
public class PushToTalkFragment extends DynappBaseFragment {

	private static final String TAG = PushToTalkFragment.class.getSimpleName();

	private ImageView talkButton;
	private MediaRecorder recorder;
	private File recording;
	private long startTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(AppResources.LayoutIds.pushtotalk,
				(ViewGroup) root.findViewById(AppResources.IdRes.content), true);

		talkButton = (ImageView) v.findViewById(AppResources.IdRes.record_stop);
		talkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// getActionMasked() drops the pointer index bits, so the cases match for any
				// pointer.
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// The permission is checked on every press.
						if (ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							startRecording();
						} else {
							// Asks once; the user holds the button again after granting.
							com.karumi.dexter.Dexter.checkPermission(
									new PermissionDeniedListener(getActivity(), Manifest.permission.RECORD_AUDIO) {
										@Override
										public void onPermissionGranted(PermissionGrantedResponse response) {
										}
									}, Manifest.permission.RECORD_AUDIO);
						}
						// Returning true for ACTION_DOWN is what lets the view receive the later
						// UP or CANCEL of the same gesture.
						return true;
					case MotionEvent.ACTION_UP:
					// CANCEL is handled like UP, so a gesture taken over by a parent still ends
					// the recording and uploads it.
					case MotionEvent.ACTION_CANCEL:
						stopRecording(true);
						return true;
					default:
						// Other events, such as moves, are not consumed.
						return false;
				}
			}
		});
		return root;
	}

	private void startRecording() {
		// A second press during a recording does not start another.
		if (recorder != null) {
			return;
		}
		try {
			recording = AudioHelper.createTempAudioFile(getActivity());
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder requires this order: source, output format, encoder, output file,
			// prepare, start.
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(recording.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			// startTime is taken after start() succeeds, so the duration measures only the actual
			// recording.
			startTime = SystemClock.elapsedRealtime();
			talkButton.setImageResource(AppResources.DrawableRes.ic_media_stop);
		} catch (Exception e) {
			Log.e(TAG, "Could not start recording", e);
			// Releasing and nulling the recorder lets a later press try again, and it makes
			// stopRecording return early.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
	}

	private void stopRecording(boolean upload) {
		// Nothing to stop, for example on release after a failed start or a permission request.
		if (recorder == null) {
			return;
		}
		// Elapsed time in seconds; holding for 2500 ms gives 2.5.
		float duration = (SystemClock.elapsedRealtime() - startTime) / 1000f;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Stopping right after starting leaves no valid recording.
			Log.w(TAG, "Recording too short", e);
			// Clearing the flag sends the file to the delete branch below.
			upload = false;
		}
		recorder.release();
		recorder = null;
		talkButton.setImageResource(AppResources.DrawableRes.ic_media_record);

		JSONObject config = getConfig();
		// The backend name defaults to "default". With no config there is no backend, so the file
		// is deleted.
		AuthRequirement backend = config == null ? null : BackendRegistry.getInstance(getActivity())
				.createBackend(config.optString("backend", "default"), null);
		if (upload && backend != null) {
			// The application context is passed, which outlives this fragment's activity.
			MediaUploader.uploadMedia(getActivity().getApplicationContext(), recording, backend,
					config.optString("path"), config.optString("sender"), duration);
		} else {
			recording.delete();
		}
		recording = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen while the button is held discards the recording instead of uploading
		// it.
		stopRecording(false);
	}

	public static class Factory implements ScreenProvider {

		@Override
		public Fragment createFragment(Action action) {
			return DynappBaseFragment.attachAction(new PushToTalkFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}
	}
}
