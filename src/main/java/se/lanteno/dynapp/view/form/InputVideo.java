/*
 * Renders a video recording and playback widget for a form and turns taps into calls on the
 * VideoField state, which reports back through the VideoFieldListener callbacks. initViews
 * inflates the layout and wires the delete, play/stop and record buttons and the clip list. init
 * then sets single or multiple clip mode from the field JSON, and bind applies theme colors and
 * fonts, so bind needs init to have run. Recording first checks the audio permission, and in
 * single-clip mode an existing clip must be deleted through a confirmation dialog before a new one
 * is captured. While playback runs, a Timer refreshes the time label on the UI thread until
 * playback completes or the view is detached.
 */
package se.lanteno.dynapp.view.form;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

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

public class InputVideo extends LinearLayout implements VideoField.VideoFieldListener, FormField, SelectableHorizontalItemsList.OnItemSelectedListener {

    /**
     * Formats positions as minutes, seconds and milliseconds. UTC keeps any zone offset out of the
     * result, so new Date(0) prints "00:00.0" in every zone.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);
    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private VideoField videoField;
    private SurfaceView surfaceView;
    private TextView timeLabel;
    private ProgressBar progressBar;
    private TextView deleteButton;
    private ImageView recordButton;
    private ImageView playStopButton;
    private SelectableHorizontalItemsList videoList;
    private boolean multiple;
    /**
     * Created on each playback start and cancelled on completion or detach.
     */
    private Timer timer;
    private JSONObject fieldJson;

    public InputVideo(Context context) {
        super(context);
        initViews();
    }

    public InputVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InputVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates into this view itself, so the findViewById calls below search the children just
        // added.
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.input_video_layout, this);
        surfaceView = findViewById(AppResources.IdRes.video);
        timeLabel = findViewById(AppResources.IdRes.time);
        progressBar = findViewById(AppResources.IdRes.audio_loading_progress);
        deleteButton = findViewById(AppResources.IdRes.delete);
        playStopButton = findViewById(AppResources.IdRes.play_stop);
        recordButton = findViewById(AppResources.IdRes.record_stop);
        videoList = findViewById(AppResources.IdRes.videolist);
        videoList.setItemSelectedListener(this);
        timeLabel.setText(timeFormat.format(new Date(0)));
        deleteButton.setText(LocalizationManager.getInstance().getString(AppResources.StringIds.button_delete));
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(false);
            }
        });
        // Delete and play stay disabled until init enables them through setControlsEnabled.
        deleteButton.setEnabled(false);
        playStopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setFieldState has supplied the state are ignored; otherwise the tap
                // toggles between play and stop based on the state's current playing flag.
                if (videoField != null) {
                    if (videoField.isPlaying()) {
                        videoField.stopPlayback();
                    } else {
                        videoField.play();
                    }
                }
            }
        });
        playStopButton.setEnabled(false);
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With RECORD_AUDIO already granted, recording toggles at once. Otherwise Dexter
                // requests the permission and toggleRecord runs only from the granted callback,
                // with other outcomes left to the PermissionDeniedListener base class.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(InputVideo.this.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    toggleRecord();
                } else {
                    Dexter.checkPermission(new PermissionDeniedListener(InputVideo.this.getContext(), Manifest.permission.RECORD_AUDIO){
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            toggleRecord();
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                }
            }
        });
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState state) {
        // The state must be a VideoField, which is what InputVideoFactory.createField creates; any
        // other type fails the cast.
        this.videoField = (VideoField) state;
    }

    /**
     * Registers the "inputvideo" key, inflates the input_video layout against the parent without
     * attaching it, and pairs it with a new VideoField state.
     */
    public static class InputVideoFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("inputvideo");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(AppResources.LayoutIds.input_video, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject json, ContentNode rootNode, FormContext formContext) {
            return new VideoField(context, json, rootNode, formContext);
        }
    }

    @Override
    public void init(FormListener host, JSONObject field, ContentNode rootNode) {
        // Resets the icons and enables the controls on every call, so the widget starts from a
        // known state whatever it showed before.
        resetRecordIcon();
        updatePlayIcon();
        setControlsEnabled(true);
        fieldJson = field;
        // In single mode the clip list is hidden, and onClipsChanged and onIndexChanged leave it
        // untouched.
        multiple = field.optBoolean("multiple", false);
        if (multiple) {
            videoList.setVisibility(VISIBLE);
        } else {
            videoList.setVisibility(GONE);
        }
    }

    @Override
    public void bind(ThemeResources theme) {
        int backgroundColor = theme.getColorOrDefault("inputBackground");
        int borderColor = theme.getColorOrDefault("inputBorder");
        int cornerRadius = ViewUtils.dpToPx(getContext(), 5);
        Drawable background = ThemeViewStyler.createRoundedBackground(getContext(), backgroundColor, borderColor, cornerRadius);
        ViewUtils.setBackgroundCompat(this, background);
        recordButton.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        // The time label, the delete button and the clip list share one color id and one font id,
        // both defaulting to "itemLabel"; fieldJson must already have been set by init.
        String labelColorResId = fieldJson.optString("labelColor", "itemLabel");
        String labelFontId = fieldJson.optString("labelFont", "itemLabel");
        timeLabel.setTextColor(theme.getColorOrDefault(labelColorResId));
        theme.applyFont(timeLabel, labelFontId);
        deleteButton.setTextColor(theme.getColorOrDefault(labelColorResId));
        theme.applyFont(deleteButton, labelFontId);
        videoList.applyTheme(theme, labelColorResId, labelFontId);
    }

    private void toggleRecord() {
        if (videoField != null) {
            // In single-clip mode an existing clip is deleted first through confirmDelete(true),
            // which re-enters this method after removal. In multiple mode, or when there is no
            // clip, a new one is captured directly.
            if (videoField.hasCurrentClip() && !multiple ) {
                confirmDelete(true);
            } else {
                videoField.captureVideo();
            }
        }
    }

    @Override
    public void onPlayingChanged(boolean playing) {
        if (playing) {
            playStopButton.setImageResource(AppResources.DrawableRes.ic_media_stop);
        } else {
            playStopButton.setImageResource(AppResources.DrawableRes.ic_media_play);
        }
    }

    @Override
    public void setError(String error) {
        timeLabel.setError(error);
    }

    public void setTime(String text) {
        timeLabel.setText(text);
    }

    public void setControlsEnabled(boolean isEnabled) {
        playStopButton.setEnabled(isEnabled);
        // 204 of 255 matches the 0.8 alpha used for the delete button, so both controls dim
        // equally when disabled.
        playStopButton.setImageAlpha(isEnabled ? 255 : 204);
        deleteButton.setEnabled(isEnabled);
        deleteButton.setAlpha(isEnabled ? 1f : 0.8f);
    }

    @Override
    public void onPlaybackStarted() {
        // Fires at once and then every 100 ms on the timer's background thread. The label is
        // changed only through runOnUiThread, and only when the context is an Activity.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (videoField != null) {
                                setTime(videoField.getPositionText());
                            }
                        }
                    });
                }
            }
        }, 0, 100);
    }

    public void resetRecordIcon() {
        recordButton.setImageResource(AppResources.DrawableRes.ic_media_record);
    }

    @Override
    public void onPlaybackCompleted() {
        // Stops the label updates; the timer is null if playback never started.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public Surface getSurface() {
        return surfaceView.getHolder().getSurface();
    }

    @Override
    public void setSurfaceWidth(float width) {
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // The width arrives in dp and is converted with the scaled helper; the params are then set
        // back so the new width takes effect.
        layoutParams.width = ViewUtils.dpToPxScaled(getContext(), width);
        surfaceView.setLayoutParams(layoutParams);
    }

    @Override
    public void onClipsChanged(JSONArray value) {
        if (multiple) {
            videoList.setItems(value);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        if (multiple) {
            // Keeps the list highlight in step with the state's index and shows the position text
            // of the newly selected clip.
            videoList.setSelectedPosition(index);
            if (videoField != null) {
                setTime(videoField.getPositionText());
            }
        }
    }

    /**
     * Only the positive button acts: it removes the current clip and, when recordAfter is true,
     * calls toggleRecord again to start capture. Cancel has no listener, so dismissing the dialog
     * leaves the clip in place.
     */
    private void confirmDelete(final boolean recordAfter) {
        LocalizationManager localization = LocalizationManager.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(localization.getString(AppResources.StringIds.input_audio_dialog_title));
        builder.setMessage(localization.getString(AppResources.StringIds.input_audio_dialog_message));
        builder.setPositiveButton(localization.getString(AppResources.StringIds.button_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                videoField.removeCurrent();
                if (recordAfter) {
                    toggleRecord();
                }
            }
        });
        builder.setNegativeButton(localization.getString(AppResources.StringIds.button_cancel), null);
        builder.show();
    }

    private void updatePlayIcon() {
        // Update play button
        if (videoField != null) {
            if (videoField.isPlaying()) {
                playStopButton.setImageResource(AppResources.DrawableRes.ic_media_stop);
            } else {
                playStopButton.setImageResource(AppResources.DrawableRes.ic_media_play);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the refresh timer so no ticks outlive the view.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Selections made before setFieldState has run are ignored.
        if (videoField != null) {
            videoField.setCurrentIndex(position);
        }
    }
}
