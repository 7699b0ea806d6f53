/*
 * Manages a form field made of recorded video clips, held as a JSON array of objects with "uri"
 * and "name". captureVideo launches the camera to record into a temp file, onResult adds that file
 * as a clip, and loadClip prepares the selected clip in a MediaPlayer whose surface comes from the
 * VideoFieldListener. The listener hears about changes to the clip list, index, playback and
 * errors. When "multiple" is false, each new clip replaces the list. valueHolder receives the raw
 * value before a capture or removal, and validate compares against it.
 */
package se.lanteno.dynapp.view.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.helpers.RingerUtils;
import se.lanteno.dynapp.view.form.delegate.IntentDelegate;

public class VideoField implements MediaPlayer.OnCompletionListener, IntentDelegate.ActivityResultListener, FieldValidator, FieldState, Disposable
{

	private static final String TAG = VideoField.class.getSimpleName();
	/**
	 * Request code that ties the capture result delivered to onResult back to this field.
	 */
	private static final int TAKE_VIDEO_INTENT = 39997;

	public interface VideoFieldListener extends FieldListener 
	{
		void setSurfaceWidth(float width);
		void onClipsChanged(JSONArray newValue);
		void onIndexChanged(int index);
		void onPlayingChanged(boolean playing);
		void setError(String error);
		void onPlaybackStarted();
		void onPlaybackCompleted();

		Surface getSurface();
	}

	/**
	 * Formats a millisecond count as minutes, seconds and milliseconds, with UTC keeping any time
	 * zone offset out; for example, 65300 ms gives "01:05.300".
	 */
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);
	static {
		TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private MediaPlayer player;
	private File tempFile;
	private Context context;
	private ValueHolder valueHolder;
	private VideoFieldListener listener; 
	/**
	 * prepared records whether player holds a loaded source, so it can be reset before another
	 * source is set. required makes isValid fail when there are no clips.
	 */
	private boolean prepared, required;
	private JSONArray clips;
	/**
	 * Position in clips of the clip that is loaded, or that was last chosen, for player.
	 */
	private int currentIndex;
	private int maxLength, quality;
	private boolean multiple;

	public VideoField(Context context, JSONObject properties, ContentNode contentSource, FormContext registry) 
	{
		this.context = context;
		this.clips = new JSONArray();
		this.required = properties.optBoolean("required", false);
		
		maxLength = properties.optInt("maxlength", 0);
		// "low" maps to 0 and anything else to 1, which are the low and high values of
		// MediaStore.EXTRA_VIDEO_QUALITY.
		quality = "low".equals(properties.optString("quality")) ? 0 : 1;
		
		multiple = properties.optBoolean("multiple", false);
		player = new MediaPlayer();
		// Registered so that a clip which finishes playing is reloaded and the listener hears that
		// playback stopped.
		player.setOnCompletionListener(VideoField.this);
		this.valueHolder = new ValueHolder();
		if (properties.has("value"))
			setValue2(BindingResolver.resolveString(context, properties.optString("value"), contentSource));
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == TAKE_VIDEO_INTENT && resultCode == Activity.RESULT_OK)
		{
			// A fresh player replaces the old one, so the completion listener has to be set again
			// on the new instance.
			player.release();
			player = new MediaPlayer();
			prepared = false;
			player.setOnCompletionListener(VideoField.this);
			// Names count from one; with two clips the new one is "Video 3". When multiple is off,
			// the name still follows the old count, but the list is replaced.
			addClip("Video " + (clips.length() + 1), Uri.fromFile(tempFile).toString());
			int idx = currentIndex;
			loadClip(idx);
			notifyListeners();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		if (listener != null)
		{
			listener.onPlayingChanged(false);
			listener.onPlaybackCompleted();
		}
		// Preparing the same clip again lets play start it from the beginning.
		loadClip(currentIndex);
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void stopPlayback() 
	{
		// stop is called only while playing, and reset then returns the player to idle, so
		// loadClip below has to set the data source again.
		if (isPlaying())
		player.stop();
		player.reset();
		prepared = false;
		loadClip(currentIndex);
		if (listener != null)
			listener.onPlayingChanged(isPlaying());
	}

	public void play()
	{
		// Nothing happens when the clip list is empty. The surface is read from the listener on
		// each call.
		if (clips.length() != 0)
		{
			if (listener != null)
				player.setSurface(listener.getSurface());
			player.start();
			if (listener != null)
			{
				listener.onPlayingChanged(isPlaying());
				listener.onPlaybackStarted();
			}
		}
	}

	public void removeCurrent()
	{
		// Hands the current raw value to valueHolder before the list changes, so validate can
		// compare against it.
		valueHolder.setOnce(getRawValue());
		if (clips.length() != 0)
		{
			clips = JsonUtils.removeAt(clips, currentIndex);
			// The index moves back one and stops at zero: removing index 2 selects 1, and removing
			// index 0 keeps 0. The player is not reloaded here.
			currentIndex = currentIndex - 1 < 0 ? 0 : currentIndex - 1;
			notifyListeners();
		}
	}

	public boolean hasCurrentClip()
	{
		return clips.optJSONObject(currentIndex) != null;
	}

	public String getPositionText() 
	{
		String text = "";
		// While playing this shows the playback position; otherwise, if a clip exists, it shows
		// that clip's duration.
		if (player.isPlaying())
		{
			int position = player.getCurrentPosition();
			text = TIME_FORMAT.format(new Date(position));
		}
		else if (hasCurrentClip())
		{
			int duration = player.getDuration();
			text = TIME_FORMAT.format(new Date(duration));
		}
		return text;
	}

	public void captureVideo() 
	{
		valueHolder.setOnce(getRawValue());
		if (prepared)
			player.reset();
		Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// When no app can handle video capture, nothing is launched.
		if (captureIntent.resolveActivity(context.getPackageManager()) != null)
		{
			try
			{
				// The file goes in the external cache and is exposed through FileProvider, with
				// the package name plus the configured suffix as authority. The granted URI
				// permissions let the camera app write to it.
				tempFile = File.createTempFile("tmp_video-", ".3gp", context.getExternalCacheDir());
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + context.getString(AppResources.string.file_provider_suffix), tempFile));
				captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// MediaStore.EXTRA_DURATION_LIMIT is given in seconds.
				captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxLength);
				captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
				// The cast requires context to be a FragmentActivity.
				IntentDelegate.showIntent((android.support.v4.app.FragmentActivity) context, captureIntent, TAKE_VIDEO_INTENT, this, true);
			}
			catch(IOException ex)
			{
				Log.e(TAG, "Could not create file", ex);
			}
		}
	}

	public void setCurrentIndex(int position) {
		loadClip(position);
		if (listener != null)
			listener.onIndexChanged(position);
	}
	
	private void loadClip(int position)
	{
		currentIndex = position;
		// Loading is skipped when there are no clips, when the index has no clip object, or when
		// the ringer is not in normal mode. currentIndex is updated in every case.
		if (!(clips.length() == 0 || clips.optJSONObject(currentIndex) == null || !RingerUtils.isRingerNormal(context)))
		{
			String tmpUri = clips.optJSONObject(currentIndex).optString("uri", null);
			if (tmpUri != null)
			{
				if (prepared) {
					player.reset();
					prepared = false;
				}
				Uri uri = Uri.parse(tmpUri);
				try 
				{
					player.setDataSource(context, uri);
					player.prepare();
					prepared = true;
					// This is the width for a surface 100 units high that keeps the video's aspect
					// ratio; for example, 1920 by 1080 gives about 177.8.
					float surfaceWidth = player.getVideoWidth() * (100f/ player.getVideoHeight());
					if (listener != null)
						listener.setSurfaceWidth(surfaceWidth);
				} 
				catch (IOException ex)
				{
					// On failure prepared stays false and the error is only logged.
					Log.e(TAG, "Could not play file: " + tmpUri);
				}
			}
		}
	}
	
	private void addClip(String name, String uri)
	{
		JSONObject newClip = new JSONObject();
		try {
			newClip.put("uri", uri);
			newClip.put("name", name);
		} catch (JSONException e) {
			Log.e(TAG, "Could not save video clip", e);
			return;
		}
		if (multiple)
		{
			// With multiple, the clip is appended and becomes current; otherwise it replaces the
			// whole list at index 0.
			currentIndex = clips.length();
			clips.put(newClip);
		}
		else 
		{
			clips = new JSONArray();
			currentIndex = 0;
			clips.put(newClip);
		}
	}

	@Override
	public void setListener(FieldListener fieldStateListener) {
		// The cast requires a VideoFieldListener.
		listener = (VideoFieldListener) fieldStateListener;
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		// Each check also sets or clears the listener's error message.
		if (required && (clips == null || clips.length() == 0))
		{
			valid = false;
			if (listener != null)
				listener.setError("This field is required");
		}
		else 
			if (listener != null)
				listener.setError((String) null);
		return valid;
	}

	@Override
	public Object getValue() 
	{
		Object val = null;
		if (multiple)
		{
			// Builds a JSON-style array of URI strings; for example, two clips give
			// ["uriA","uriB"].
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			for (int i = 0; i < clips.length(); i++)
			{
				if (i > 0)
					builder.append(",");
				builder.append("\"");
				builder.append(clips.optJSONObject(i).optString("uri"));
				builder.append("\"");
			}
			builder.append("]");
			val = builder.toString();
		}
		else 
		{
			JSONObject tmp = clips.optJSONObject(0);
			// In single mode this returns the first clip's URI, "" when that clip has no "uri", or
			// null when there are no clips.
			val = tmp != null ? tmp.optString("uri", "") : null;
		}
		return val;
	}

	@Override
	public Object getRawValue() {
		// Full clip objects as JSON text, which is the form setValue2 accepts back in multiple
		// mode.
		return clips != null ? clips.toString() : null;
	}

	@Override
	public void setValue2(String value)
	{
		if (multiple)
		{
			// In multiple mode only array text is read; any other string is ignored.
			if (value.startsWith("["))
			{
				try
				{
					JSONArray tmp = new JSONArray(value);
					// An array of objects is used directly as the clip list. An array of strings
					// is turned into clips named "Video 1", "Video 2" and so on.
					if (tmp.optJSONObject(0) != null)
						clips = tmp;
					else {
						// plain string array of uris
						if (tmp.optString(0, null) != null) {
							clips = new JSONArray();
							for (int i = 0; i < tmp.length(); i++) {
								addClip(("Video " + (i + 1)), tmp.optString(i));
							}
							// addClip moves currentIndex to each clip it appends, so the index is
							// reset here to select the first clip.
							currentIndex = 0;
						}
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Could not read values", e);
				}
			}
		}
		else if (!TextUtils.isEmpty(value))
			addClip("Video 1", value);
		// Listeners are notified even when the value was ignored or failed to parse.
		notifyListeners();
	}
	
	@Override
	public void notifyListener() {
		notifyListeners();
	}
	
	private void notifyListeners()
	{
		if (listener != null)
		{
			listener.onClipsChanged(clips);
			listener.onIndexChanged(currentIndex);
		}
	}

	@Override
	public boolean validate() 
	{ 
		return !valueHolder.matches(getRawValue());
	}

	@Override
	public void release() {
		player.release();
		// The player is dropped, so this should be the last call made on the field.
		player = null;
	}

}
