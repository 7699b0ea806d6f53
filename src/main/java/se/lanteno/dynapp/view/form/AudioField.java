/*
 * Records microphone audio into temporary files and plays back, lists or deletes those recordings
 * as a form field. Recordings are kept as a JSON array of objects with "uri" and "name", and index
 * selects one of them. The player, the recorder and the recording flag come from MediaManager
 * under this instance's random key. Incoming values are resolved by LoadValueTask and parsed by
 * SaveValueTask off the main thread, then applied to the list when each task completes. getValue
 * returns Base64 audio, a single URI or a bracketed URI list, chosen by the enabled and multiple
 * flags.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.AudioHelper;
import se.lanteno.dynapp.helpers.CellConfigUtils;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.helpers.RingerUtils;
import se.lanteno.dynapp.view.auth.InputFormFragment;

public class AudioField implements Refreshable, FieldValidator, FieldState, Disposable {
	private static final String LOG_TAG = AudioField.class.getSimpleName();

	/**
	 * Formats a millisecond count as a Date since the epoch, so 75300 ms prints as "01:15.300" and
	 * 5000 ms as "00:05.0".
	 */
	private static final DateFormat DURATION_FORMAT = new SimpleDateFormat(
			"mm:ss.S", Locale.ENGLISH);
	static {
		// UTC keeps the device's zone offset from shifting the minutes of a duration.
		DURATION_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private Context context;
	private boolean enabled;
	
	private boolean required;
	private ValueHolder validator;
	/**
	 * Maximum recording length in seconds; 0 means no limit is set on the recorder.
	 */
	private int maxLength;
	private int channels;
	private int sampleRate;
	private int bitRate;
	/**
	 * Last computed length in milliseconds, written by loadDuration and updateDuration.
	 */
	private long duration;
	/**
	 * Per-instance identifier passed to every MediaManager call, so each field gets its own
	 * player, recorder and recording state.
	 */
	private final String key = UUID.randomUUID().toString();
	/**
	 * Wall-clock start time, used by loadDuration while a recording is running.
	 */
	private long recordStartTime;
	private JSONArray recordings;
	private AudioView view;
	private boolean multiple;
	/**
	 * Builds each entry's "name" label from the file's last-modified time, in the default locale
	 * and zone.
	 */
	private SimpleDateFormat fileNameFormat =  new SimpleDateFormat(
			"yyyyMMdd HH:mm:ss");
	
	public AudioField(Context context,
			JSONObject struct, ContentNode node, FormContext formContext) {
		this.context = context;
		this.validator = new ValueHolder();
		if(struct.has("value")) {
			new LoadValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, struct, node);
		} 
		required = struct.optBoolean("required", false);
		maxLength = struct.optInt("maxlength", 0);
		int quality = CellConfigUtils.parseQuality(struct.optString("quality"));
		channels = AudioHelper.channelsForQuality(quality);
		sampleRate = AudioHelper.sampleRateForQuality(quality);
		bitRate = AudioHelper.frameBytes(quality, sampleRate);
		multiple = struct.optBoolean("multiple", false);
		// A persistent form makes getValue return file content as Base64 instead of the URI.
		enabled = formContext.isPersistent();
		index = 0;
		recordings = new JSONArray();
	}
	
	public void selectIndex(int index) {
		// An index at or past the end of the list is ignored and the current selection is kept.
		if(recordings == null || recordings.length() <= index) {
			return;
		}
		this.index = index;
		refreshView();
	}
	
	public interface AudioView extends FieldListener {
		void setDuration(String duration);
		void setHasRecording(boolean hasRecording);
		void setPlaying(boolean isPlaying);
		void setRecordings(JSONArray recordings);
		void setSelectedIndex(int index);
		void onRecordingDone();
		void onPlaybackReady();
		void showError(String message);
		void showLoading();
		void hideLoading();
		void updateButtons();
	}

	@Override
	public void setListener(FieldListener context) {
		// The listener must implement AudioView, or this cast throws ClassCastException.
		view = (AudioView) context;
	}

	/**
	 * Plays the selected recording only when the ringer is in normal mode and an entry is
	 * selected, then tells the view the actual playing state.
	 */
	public void play() {
		if (canPlay()) {
			MediaPlayer player = getPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (view != null) {
						view.onRecordingDone();
						view.setPlaying(isPlaying());
					}
					// Resetting returns the player to idle, so the next play can call
					// setDataSource again.
					mp.reset();
				}
			});
			String pUri = recordings.optJSONObject(index).optString("uri", null);
			// An entry without a "uri" returns early, so the view is not updated.
			if(pUri == null) {
				return;
			}
			Uri uri = Uri.parse(pUri);
			try {
				player.setDataSource(context, uri);
				player.prepare();
				player.start();
			} catch (IOException e) {
				timber.log.Timber.e(e, "Could not play file: " + pUri);
				// Reset after a failure so the player can accept a new data source next time.
				player.reset();
			}
		}
		if (view != null) {
			view.setPlaying(isPlaying());
			view.updateButtons();
		}
	}

	public void stopPlayback() {
		MediaPlayer player = getPlayer();
		// stop is only valid on a playing player; reset follows in every case to return it to
		// idle.
		if (isPlaying()) {
			player.stop();
		}
		player.reset();
		if (view != null) {
			view.setPlaying(isPlaying());
		}
	}
	
	/**
	 * URI of the file currently being recorded; it is set once the output file exists and cleared
	 * after stopRecording adds it or when prepare fails.
	 */
	private String pendingUri;
	
	public void startRecording() {
		
		// Snapshots the list before it changes, for validate to compare against.
		validator.setOnce(getRawValue());
		
		MediaRecorder recorder = getRecorder();
		// MediaRecorder needs the source, then the output format, then the encoder settings, all
		// before setOutputFile and prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioChannels(channels);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(sampleRate);
		recorder.setAudioEncodingBitRate(bitRate);
		if (maxLength > 0) {
			// Seconds to milliseconds; when the limit is reached, MaxDurationListener broadcasts a
			// stop request.
			recorder.setMaxDuration(maxLength * 1000);
			recorder.setOnInfoListener(new MaxDurationListener(context));
		}
		recorder.setOnErrorListener(new ErrorListener());
		try {
			File file = AudioHelper.createTempAudioFile(context);
			recorder.setOutputFile(file.toString());
			pendingUri = Uri.fromFile(file).toString();
		} catch (IOException e) {
			timber.log.Timber.e(e, "Failed to create output file.");
			return;
		}
		try {
			recorder.prepare();
			recorder.start();
			setRecording(true);
			// Taken after start so that elapsed recording time is measured from the real start.
			recordStartTime = System.currentTimeMillis();
			if (view != null) {
				view.updateButtons();
			}
		} catch (Exception e) {
			timber.log.Timber.e(e, "Failed to prepare MediaRecorder.");
			// Any failure in prepare or start resets the recorder and drops pendingUri, so the
			// file never joins the list.
			recorder.reset();
			pendingUri = null;
		}
		if (view != null) {
			// Sent whether or not recording started.
			view.onPlaybackReady();
		}
	}
	
	public String getDurationText() {
		long time = updateDuration();
		Log.d(LOG_TAG, "Recording length: " + duration);
		return DURATION_FORMAT.format(new Date(time));
	}
	
	/**
	 * Appends an entry for a file URI and selects it; a non-file URI makes new File throw
	 * IllegalArgumentException before anything is appended.
	 */
	private void addRecording(String pathUri) {
		JSONObject recording = new JSONObject();
		try {
			recording.put("uri", pathUri);
			File file = new File(new URI(pathUri));
			long lastModified = file.lastModified();
			recording.put("name", fileNameFormat.format(new Date(lastModified)));
			int length = recordings.length();
			recordings.put(recording);
			// The new entry's position is the old length: with 2 entries it lands at index 2.
			index = length;
			if(view != null) {
				view.setRecordings(recordings);
				view.setSelectedIndex(index);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Could not write to object", e);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, "Not a valid URI", e);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Not a file URI", e);
		}
	}

	public void stopRecording() {
		MediaRecorder recorder = getRecorder();
		if (isRecording()) {
			// Does nothing unless recording; stop then reset readies the recorder for the next
			// start before the pending file is added.
			recorder.stop();
			recorder.reset();
			setRecording(false);
			addRecording(pendingUri);
			pendingUri = null;
			if (view != null) {
				view.onRecordingDone();
				view.onPlaybackReady();
				view.setHasRecording(hasRecording());
				// No longer playing or recording, so the length is read from the new file's
				// metadata.
				long time = updateDuration();
				view.setDuration(DURATION_FORMAT.format(new Date(time)));
			}
		}
	}
	
	private void refreshView() {
		if(view != null) {
			view.setRecordings(recordings);
			view.setSelectedIndex(index);
		}
	}
	
	
	/**
	 * Deletes the selected recording's file and entry; a failed file deletion is only logged and
	 * the entry is still removed.
	 */
	public void deleteRecording() {
		validator.setOnce(getRawValue());
		JSONObject recording = recordings.optJSONObject(index);
		if(recording != null) {
			try {
				final String stringUri = recording.optString("uri", "");
				File file = new File(new URI(stringUri));
				if(!file.exists() || !file.delete()) {
					timber.log.Timber.w("Could not delete recording: " + file.toString());
				}	
				recordings = JsonUtils.removeAt(recordings, index);
				// Clamps the selection: deleting index 2 of 3 leaves index 1, and deleting the
				// only entry leaves index 0.
				if(index >= recordings.length()) {
					index = recordings.length() > 0 ? recordings.length() - 1 : 0;
				}
				refreshView();
			} catch (URISyntaxException e) {
				Log.e(LOG_TAG, "Could not find file", e);
			}
		}
		if(view != null) {
			long duration;
			if(isRecording()) {
				// While recording, the elapsed time comes from MediaManager's start time for this
				// key instead of file metadata.
				duration = System.currentTimeMillis() - MediaManager
						.getStartTime(key);
			} else {
				duration = updateDuration();
			}
			view.setDuration(DURATION_FORMAT.format(new Date(duration)));
			view.setHasRecording(hasRecording());
		}
		
	}
	private int index;

	private long updateDuration() {
		// Zero when there is neither a file being recorded nor a selected entry.
		if(pendingUri != null || hasRecording()) {
			loadDuration();
		} else {
			duration = 0;
		}
		return duration;
	}

	public boolean hasRecording() {
		return recordings.optJSONObject(index) != null;
	}

	public boolean isPlaying() {
		return MediaManager.getPlayer(key).isPlaying(); 
	}
	
	private MediaRecorder getRecorder() {
		return MediaManager.getRecorder(key); 
	}

	private void setRecording(boolean recording) {
		MediaManager.setRecording(key, recording, System.currentTimeMillis());
	}

	private boolean canPlay() {
		// Requires RingerUtils.isRingerNormal and a selected entry.
		return RingerUtils.isRingerNormal(context) && recordings
				.optJSONObject(index) != null;
	}

	private MediaPlayer getPlayer() {
		return MediaManager.getPlayer(key); 
	}
	
	public boolean isRecording() {
		return MediaManager.isRecording(key);
	}

	@Override
	public boolean isValid() {
		boolean result;
		// Fails only when the field is required and the list is empty; otherwise any shown error
		// is cleared.
		if(required && (recordings == null || recordings.length() == 0)) {
			if(view != null) {
				view.showError("This field is required.");
			}
			result = false;
		} else {
			if(view != null) {
				view.showError(null);
			}
			result = true;
		}
		return result;
	}

	@Override
	public Object getValue() {
		String value = null;
		if (enabled && !multiple) {
			if (recordings != null && recordings.length() != 0) {
				String pUri = "";
				try {
					// Only the first recording is read and encoded in this branch.
					pUri = recordings.optJSONObject(0).optString("uri", "");
					InputStream in = context.getContentResolver().openInputStream(Uri.parse(pUri));
					byte[] inBytes;
					try {
						inBytes = IoUtils.readBytes(in);
					} finally {
						IoUtils.closeQuietly(in);
					}
					// NO_WRAP yields one line, the same flag SaveValueTask decodes with.
					value = Base64.encodeToString(inBytes, Base64.NO_WRAP);
				} catch (FileNotFoundException e) {
					timber.log.Timber.e(e, "Could not find file: " + pUri);
				} catch (IOException e) {
					timber.log.Timber.e(e, "Could not read file: " + pUri);
				}
			}
		} else if(!multiple) {
			JSONObject first = recordings.optJSONObject(0);
			// The first entry's URI, or null when the list is empty.
			String pUri = first != null ? first.optString("uri", "") : null;
			value = pUri;
		} else {
			// Two recordings give ["uriA","uriB"] and an empty list gives []; SaveValueTask reads
			// this string form back as a list of URIs.
			StringBuilder builder = new StringBuilder("[");
			for(int i = 0; i < recordings.length(); i++) {
				if(i > 0) {
					builder.append(",");
				}
				builder.append("\"");
				builder.append(recordings.optJSONObject(i).optString("uri"));
				builder.append("\"");
			}
			builder.append("]");
			value = builder.toString();
		}
		return value;
	}
	
	@Override
	public Object getRawValue() {
		// The JSON text of the whole array, which SaveValueTask restores as-is because its first
		// element is an object.
		return recordings != null ? recordings.toString() : null;
	}

	@Override
	public void setValue2(String stringUri) {
		// Empty text removes only the selected recording; any other text is parsed in the
		// background.
		if(TextUtils.isEmpty(stringUri)) {
			deleteRecording();
		} else {
			new SaveValueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stringUri);
			
		}
	}
	
	@Override
	public void notifyListener() {
		refreshView();
	}
	
	private static class ErrorListener implements MediaRecorder.OnErrorListener {

		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			// Only logs; the recording state and the view are left unchanged.
			timber.log.Timber.w("Recording audio failed with error type: " + 
					(what == MediaRecorder.MEDIA_ERROR_SERVER_DIED ?
							"SERVER_DIED" : "UNKNOWN") + ", and code: " + extra);
		}
		
	}
	
	private static class MaxDurationListener implements
			MediaRecorder.OnInfoListener {
		
		private final Context appContext;

		MaxDurationListener(Context context) {
			super();
			// Keeps the application context rather than the given one for sending the broadcast.
			this.appContext = context.getApplicationContext();
		}

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				timber.log.Timber.d("maxlength reached, stopping...");
				Intent intent = new Intent(InputFormFragment.STOP_ACTION);
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
			}
		}
		
	}
	
	private synchronized void loadDuration()  {
		// The length comes from the player's position, from wall-clock time since the recording
		// started, or from the file's duration metadata.
		if(isPlaying()) {
			MediaPlayer player = getPlayer();
			duration = player.getCurrentPosition();
		} else if(isRecording()) {
			duration = System.currentTimeMillis() - recordStartTime;
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			JSONObject recording = recordings.optJSONObject(index);
			// A selected entry is required even when pendingUri is set, and pendingUri's file is
			// read ahead of it.
			if(recording == null) {
				duration = 0;
				return;
			}
			String stringPath;
			if(pendingUri != null) {
				stringPath = pendingUri;
			} else {
				stringPath = recording.optString("uri", "");
			}
			try {
				File file = new File(new URI(stringPath));
				retriever.setDataSource(file.toString());
				String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				try {
					duration = Long.parseLong(durationMs);
				} catch (NumberFormatException e) {
					// A bad metadata value leaves duration at its previous value.
					timber.log.Timber.e(e, "Invalid duration " + durationMs + " for file: " + stringPath);
				}
			} catch(IllegalArgumentException e) {
				timber.log.Timber.e(e, "File is not playable: " + stringPath);
			} catch (URISyntaxException e) {
				timber.log.Timber.e(e, "Could not get file from Uri: " + stringPath);
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					timber.log.Timber.e(e, "Could not release the retriever");
				}
			}
		}
	}

	private class LoadValueTask extends AsyncTask<Object, Void, String> {
		
		/**
		 * Resolves the "value" binding against the node off the main thread.
		 */
		protected String loadValue(Object... params) {
			JSONObject struct = (JSONObject) params[0];
			ContentNode node = (ContentNode) params[1];
			return BindingResolver.resolveString(context, 
					struct.optString("value", null), node);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(view != null) {
				view.showLoading();
			}
		}
		
		protected void onValueLoaded(String result) {
			super.onPostExecute(result);
			// Applied only if the list is still empty, so recordings made while loading are not
			// overwritten.
			if(recordings == null || recordings.length() == 0) {
				setValue2(result);
			}
			if(view != null) {
				view.hideLoading();
			}
		}

		@Override
		protected String doInBackground(Object... params) {
			return loadValue(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onValueLoaded(result);
		}
		
		
	}
	
	private class SaveValueTask extends AsyncTask<String, Void, Void> {
		private JSONArray loadedRecordings;
		private final List<String> addedUris = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(view != null) {
				view.showLoading();
			}
		}
		
		/**
		 * Accepts an existing file URI, JSON text of recording objects, a JSON array of URI
		 * strings, or Base64 audio that is written to a new temporary file.
		 */
		protected Void saveValue(String... params) {
			String stringUri = params[0];
			if(!TextUtils.isEmpty(stringUri)) {
				FileOutputStream outputStream;
				File file = null;
				try {
					file = new File(new URI(stringUri));
				} catch (URISyntaxException e) {
					// Ignore.
				} catch (IllegalArgumentException e) {
					// Ignore
				} catch (NullPointerException e) {
					// Ignore
				}
				// Unparseable or non-file text leaves file null and falls through to the other
				// forms.
				if(file != null && file.exists()) {
					addedUris.add(stringUri);
				} else if (stringUri.startsWith("[")) {
					try {
						JSONArray recordingsArray = new JSONArray(stringUri);
						// Only the first element decides whether the array holds recording objects
						// or URI strings.
						if(recordingsArray.optJSONObject(0) != null) {
							loadedRecordings = recordingsArray;
						} else if(recordingsArray.optString(0, null) != null){
							for(int i = 0; i < recordingsArray.length(); i++) {
								addedUris.add(recordingsArray.optString(i));
							}
						}
					} catch (JSONException e) {
						timber.log.Timber.e(e, "Could not read value");
					}
				} else {
					try {
						file = AudioHelper.createTempAudioFile(context);
						outputStream = new FileOutputStream(file);
						try {
							byte[] decoded = Base64.decode(stringUri,
									Base64.NO_WRAP);
							outputStream.write(decoded);
							addedUris.add(Uri.fromFile(file).toString());
						} catch (IOException e) {
							timber.log.Timber.e(e, "Could not write to file: "
									+ file.toString());
						} catch (IllegalArgumentException e) {
							timber.log.Timber.w(stringUri + " is invalid base64!");
						} finally {
							IoUtils.closeQuietly(outputStream);
						}
					} catch (IOException e) {
						timber.log.Timber.e(e, "Failed to create output file.");
					}
				}
			}
			return null;
		}
		
		protected void onSaveComplete(Void result) {
			// Replaces the whole list; each added URI is then appended and selected, so two URIs
			// leave index 1.
			recordings = loadedRecordings != null ? loadedRecordings : new JSONArray();
			index = 0;
			for(String uri : addedUris) {
				addRecording(uri);
			}
			loadDuration();
			if(view != null) {
				view.setDuration(DURATION_FORMAT.format(new Date(duration)));
				view.setHasRecording(hasRecording());
				view.hideLoading();
			}
			refreshView();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			return saveValue(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onSaveComplete(result);
		}
	}

	@Override
	public boolean validate() {
		// Returns the negation of validator.matches on the current raw value.
		return !validator.matches(getRawValue());
	}

	@Override
	public void release() {
		// Both are stopped before MediaManager releases this key's objects.
		stopRecording();
		stopPlayback();
		MediaManager.release(key);
	}

	@Override
	public void refresh() {
		// Only stops a recording in progress.
		stopRecording();
	}
}
