/*
 * Shows the controls of an audio recording form field: record/stop, play/stop and delete buttons,
 * a time label that swaps with a loading bar, and a recordings list for fields that allow several.
 * The view does no recording itself; clicks go to the AudioField state set through setFieldState,
 * and the AudioField.AudioView methods let that state update icons, duration, errors and the list.
 * A Timer started by updateButtons refreshes the duration every 100 ms until onRecordingDone or
 * detaching cancels it. init must run before bind, which reads the stored field data.
 */
package se.lanteno.dynapp.view.form;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.permission.PermissionDeniedListener;
import se.lanteno.dynapp.views.SelectableHorizontalItemsList;

public class InputAudio extends LinearLayout implements 
	FormField, AudioField.AudioView, SelectableHorizontalItemsList.OnItemSelectedListener {
	
	public static class AudioFieldFactory implements FieldFactory {
		@Override
		public Set<String> getKeys() {
			return SetUtils.setOf("inputaudio");
		}
		
		@Override
		public View createView(ViewGroup parent, LayoutInflater inflater) {
			return inflater.inflate(AppResources.LayoutIds.input_audio, parent, false);
		}
		
		@Override
		public FieldState createField(Context context, JSONObject fieldData, ContentNode viewNode, FormContext formContext) {
			return new AudioField(context, fieldData, viewNode, formContext);
		}
	}
	
	/**
	 * UTC keeps the local time zone from shifting the value, so the zero time formats as 00:00.0
	 * in every zone.
	 */
	private static final DateFormat timeFormat = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);
	static {
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private AudioField audioState;
	private TextView timeLabel;
	private ProgressBar loadingBar;
	private TextView deleteButton;
	private ImageView playStopButton;
	private ImageView recordStopButton;
	private SelectableHorizontalItemsList itemList;
	
	/**
	 * Set from the multiple flag in init; when false, a new recording can only start after the
	 * existing one is deleted with the user's consent.
	 */
	private boolean multipleItems;
	private JSONObject fieldData; 
	
	public InputAudio(Context context, AttributeSet set, int i) {
		super(context, set, i);
		initViews();
	}

	public InputAudio(Context context, AttributeSet set) {
		super(context, set);
		initViews();
	}

	public InputAudio(Context context) {
		super(context);
		initViews();

	}
	
	private void initViews() {
		LayoutInflater.from(getContext())
			.inflate(AppResources.LayoutIds.input_audio_layout, this);
		
		timeLabel = (TextView)findViewById(AppResources.IdRes.time);
		loadingBar = (ProgressBar)findViewById(AppResources.IdRes.audio_loading_progress);
		deleteButton = (TextView)findViewById(AppResources.IdRes.delete);
		playStopButton = (ImageView)findViewById(AppResources.IdRes.play_stop);
		recordStopButton = (ImageView)findViewById(AppResources.IdRes.record_stop);
		itemList = (SelectableHorizontalItemsList)findViewById(AppResources.IdRes.audiolist);
		itemList.setItemSelectedListener(this);
		
		timeLabel.setText(timeFormat.format(new Date(0)));
		// Delete and play start disabled until init or the state enables them through setPlaying.
		deleteButton.setText(LocalizationManager.getInstance().getString(AppResources.StringIds.button_delete));
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(false);
			}
		});
		deleteButton.setEnabled(false);
		
		playStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks before a state is set do nothing.
				if (audioState != null) {
					if (audioState.isPlaying()) {
						audioState.stopPlayback();
					} else {
						audioState.play();
					}
				}
			}
		});
		playStopButton.setEnabled(false);
		
		recordStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With the microphone permission already granted, recording toggles at once;
				// otherwise Dexter asks for it and the listener toggles only once it is granted.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
					getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) 
				{
					toggleRecording();
				} else {
					PermissionDeniedListener listener = 
						new PermissionDeniedListener(getContext(), Manifest.permission.RECORD_AUDIO) {
							@Override
							public void onPermissionGranted(PermissionGrantedResponse response) {
								toggleRecording();
							}
						};
					
					com.karumi.dexter.Dexter.checkPermission(listener, Manifest.permission.RECORD_AUDIO);
				}
			}
		});
	}

	@Override
	public FieldListener getFieldStateListener() {
		return this;
	}
	
	@Override
	public void setFieldState(FieldState fieldState) {
		// The cast needs an AudioField, the type AudioFieldFactory creates.
		this.audioState = (AudioField)fieldState;
	}
	
	@Override
	public void init(FormListener formContext, JSONObject fieldData, ContentNode contentNode) {
		// Brings the record and play icons in line with what the state is already doing; both
		// calls do nothing without a state.
		onPlaybackReady();
		updatePlayIcon();
		
		// While recording the progress timer is restarted, otherwise the playback controls are enabled
		if (audioState != null && audioState.isRecording()) {
			updateButtons();
		} else {
			setPlaying(true);
		}
		
		// multiple shows the horizontal recordings list; without it the list is hidden.
		multipleItems = fieldData.optBoolean("multiple", false);
		if (multipleItems) {
			itemList.setVisibility(VISIBLE);
		} else {
			itemList.setVisibility(GONE);
		}
		
		this.fieldData = fieldData;
	}
	
	@Override
	public void bind(ThemeResources resources) {
		ViewUtils.setBackgroundCompat(this, ThemeViewStyler.createRoundedBackground(
			getContext(),
			resources.getColorOrDefault("inputBackground"),
			resources.getColorOrDefault("inputBorder"),
			ViewUtils.dpToPx(getContext(), 5))
		);
		
		// The record button is tinted opaque red whatever the theme.
		recordStopButton.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
		
		// The time label, delete button and list share one color key and one font key, both
		// defaulting to itemLabel.
		String textColor = fieldData.optString("labelColor", "itemLabel");
		String textFont = fieldData.optString("labelFont", "itemLabel");
		timeLabel.setTextColor(resources.getColorOrDefault(textColor));
		resources.applyFont(timeLabel, textFont);
		deleteButton.setTextColor(resources.getColorOrDefault(textColor));
		resources.applyFont(deleteButton, textFont);
		
		itemList.applyTheme(resources, textColor, textFont);
	}
	
	private void toggleRecording() {
		if (audioState != null) {
			if (audioState.isRecording()) {
				audioState.stopRecording();
			} else {
				// In single recording mode an existing recording must go first;
				// confirmDelete(true) asks, and after deleting runs toggleRecording again.
				if (!multipleItems && audioState.hasRecording()) {
					// Let the user choose to delete or not
					confirmDelete(true);
				} else {
					audioState.startRecording();
				}
			}
		}
	}
	
	@Override
	public void setHasRecording(boolean recording) {
		// True puts the stop icon on the play button, false the play icon.
		if (recording) {
			playStopButton.setImageResource(AppResources.DrawableRes.ic_media_stop);
		} else {
			playStopButton.setImageResource(AppResources.DrawableRes.ic_media_play);
		}
	}
	
	@Override
	public void showError(String error) {
		timeLabel.setError(error);
	}

	@Override
	public void setDuration(String duration) {
		timeLabel.setText(duration);
	}

	@Override
	public void showLoading() {
		timeLabel.setVisibility(GONE);
		loadingBar.setVisibility(VISIBLE);
	}

	@Override
	public void hideLoading() {
		timeLabel.setVisibility(VISIBLE);
		loadingBar.setVisibility(GONE);
	}

	@Override
	public void setPlaying(boolean playing) {
		playStopButton.setEnabled(playing);
		// Disabled controls stay visible but dimmed: alpha 204 of 255 for the image and 0.8 for
		// the delete text.
		playStopButton.setImageAlpha(playing ? 255 : 204);
		deleteButton.setEnabled(playing);
		deleteButton.setAlpha(playing ? 1.0f : 0.8f);
	}
	
	@Override
	public void updateButtons() {
		// Cancels any earlier timer so only one keeps firing.
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A TimerTask runs on a background thread, so the label update is posted to the UI
				// thread; with a context that is not an Activity the label is not refreshed.
				if (getContext() instanceof Activity) {
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (audioState != null) {
								setDuration(audioState.getDurationText());
							}
						}
					});
				}
			}
		}, 0, 100);
	}

	private void confirmDelete(boolean recordAfter) {
		LocalizationManager loc = LocalizationManager.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(loc.getString(AppResources.StringIds.input_audio_dialog_title));
		builder.setMessage(loc.getString(AppResources.StringIds.input_audio_dialog_message));
		builder.setPositiveButton(loc.getString(AppResources.StringIds.button_delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With recordAfter true the delete is followed by toggleRecording, which checks
				// the state again before starting.
				audioState.deleteRecording();
				if (recordAfter) {
					toggleRecording();
				}
			}
		});
		builder.setNegativeButton(loc.getString(AppResources.StringIds.button_cancel), null);
		builder.show();
	}
	
	private Timer progressTimer;
	
	@Override
	public void onPlaybackReady() {
		if (audioState != null) {
			if (audioState.isRecording()) {
				recordStopButton.setImageResource(AppResources.DrawableRes.ic_media_stop);
			} else {
				recordStopButton.setImageResource(AppResources.DrawableRes.ic_media_record);
			}
		}
	}

	@Override
	public void onRecordingDone() {
		// Stops the duration refresh; the last value stays on the label.
		if (progressTimer != null) {
			progressTimer.cancel();
		}
	}

	@Override
	public void setRecordings(JSONArray recordings) {
		itemList.setItems(recordings);
	}
	
	@Override
	public void setSelectedIndex(int index) {
		// Moves the list highlight, then refreshes the duration text from the state.
		itemList.setSelectedPosition(index);
	
		if (audioState != null) {
			setDuration(audioState.getDurationText());
		}
	}
	
	private void updatePlayIcon() {
		if (audioState != null) {
			if (audioState.isPlaying()) {
				playStopButton.setImageResource(AppResources.DrawableRes.ic_media_stop);
			} else {
				playStopButton.setImageResource(AppResources.DrawableRes.ic_media_play);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelling here stops the timer from posting updates to a view that has left the window.
		super.onDetachedFromWindow();
		
		if (progressTimer != null) {
			progressTimer.cancel();
		}
	}
	
	@Override
	public void onItemSelected(int pos) {
		// Passes the picked list position to the state; nothing happens before a state is set.
		if (audioState != null) {
			audioState.selectIndex(pos);
		}
	}
}
