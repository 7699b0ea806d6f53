/*
 * Records audio from the microphone on request, once the RECORD_AUDIO permission is granted.
 * handle parses the action's parameter as a MicrophoneRequest and dispatches to startRecording or
 * stopRecording. Those two methods share the recorder, output path, reporter, current request and
 * timer handler as fields. Starting while a request is current first stops that request. Progress
 * goes through a StatusReporter keyed by request id: it moves to active, then to success with a
 * file URI, or to error.
 */
package se.lanteno.dynapp.component.microphone;

import android.Manifest.permission;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.io.IOException;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.component.StatusReporter;
import se.lanteno.dynapp.helpers.AudioHelper;
import se.lanteno.dynapp.permission.PermissionDeniedListener;

public class MicrophoneComponent extends AbstractComponent {

    private String outputPath;
    private MediaRecorder recorder;
    /**
     * Reporter for the recording in progress. It is null when no recording has started, or after
     * one has finished or failed.
     */
    private StatusReporter statusReporter;
    /**
     * Set only after recording has actually started. A non-null value makes the next start stop
     * this recording first.
     */
    private MicrophoneRequest currentRequest;
    /**
     * Holds the max-length timer. It is created on the thread that starts the recording, so that
     * thread needs a Looper.
     */
    private Handler handler;

    public MicrophoneComponent(Context appContext) {
        super(appContext);
    }

    @Override
    public boolean handle(final Context context, final Action action) {
        // Parsing and recording happen only inside the granted callback. handle itself returns
        // true right away, before the request is even parsed.
        com.karumi.dexter.Dexter.checkPermission(new PermissionDeniedListener(context, permission.RECORD_AUDIO) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                MicrophoneRequest request;
                try {
                    // An empty parameter throws here, and the action is dropped with a warning and
                    // no reported status.
                    request = MicrophoneRequest.parse(action.getParameter());
                } catch (InvalidRequestException e) {
                    Timber.w("Could not parse request from parameter: " + action.getParameter());
                    return;
                }
                switch (request.getMicrophoneAction()) {
                    case START:
                        startRecording(request);
                        break;
                    case STOP:
                        stopRecording();
                        break;
                    default:
                        Timber.e("Unsupported method " + request.getMicrophoneAction() + " for request " + request);
                }
            }
        }, permission.RECORD_AUDIO);
        return true;
    }

    private void startRecording(MicrophoneRequest request) {
        if (currentRequest != null) {
            stopRecording();
        }
        // The reporter is created before any recorder setup, so a failure below can still report
        // error under event:microphone/<requestId>.
        statusReporter = new StatusReporter(getEventBus(), EventScope.APPLICATION, "event:microphone/" + request.getRequestId());

        // Build the media recorder
        recorder = new MediaRecorder();
        // MediaRecorder needs the source and output format set before the encoder and its
        // parameters.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioChannels(request.getChannels());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(request.getSampleRate());
        recorder.setAudioEncodingBitRate(request.getBitRate());

        // Try and create a new output file
        try {
            // The output file must be set before prepare. If the file cannot be created, the
            // recorder is released, error is reported, and currentRequest stays null.
            outputPath = AudioHelper.createTempAudioFile(getAppContext()).toString();
            recorder.setOutputFile(outputPath);
        } catch (IOException e) {
            Timber.e(e, "Failed to create output file.");
            recorder.reset();
            recorder.release();
            recorder = null;
            statusReporter.setStatus("error");
            statusReporter = null;
            return;
        }

        // Prepare the recorder for recording
        try {
            recorder.prepare();
            recorder.start();
            statusReporter.setStatus("active");
            // The request is marked current only after start succeeds, so a failed start leaves
            // nothing for stopRecording to finish.
            currentRequest = request;
            // If the request had a maxLength set, launch a handler to stop the recording in theMaxLength seconds
            // maxLength is set in seconds, handler.postDelayed needs milliseconds.
            if (request.getMaxLength() > 0) {
                // For example, a maxlength of 30 posts a stop after 30 * 1000 = 30000 ms on this
                // thread's Looper.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                }, request.getMaxLength() * 1000);
            }
        } catch (Exception e) {
            Timber.e(e, "Failed to prepare MediaRecorder.");
            // Reset and release the recorder on error
            recorder.reset();
            recorder.release();
            recorder = null;
            statusReporter.setStatus("error");
            statusReporter = null;
        }
    }

    private void stopRecording() {
        // A recording stopped before its max length drops its timer, which would stop the next one.
        if (handler != null) {
            // A null token removes every pending callback on this handler, including the
            // max-length stop.
            handler.removeCallbacksAndMessages(null);
        }
        if (recorder != null) {
            // Stop, Release, set to null. Deal with Error messages if we have a call to stopRecording
            // but we never actually started a new recording.
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
            statusReporter.setValue("file://" + outputPath);
            statusReporter.setStatus("success");
            statusReporter = null;
        }
        // Cleared even when no recorder was running, so a stop with nothing recording only resets
        // state and reports nothing.
        currentRequest = null;
    }

    /**
     * Factory
     */
    public static class Factory implements ComponentFactory {
        @Override
        public Object create(Context context) {
            return createComponent(context);
        }

        @Override
        public String getName() {
            return "microphone";
        }

        public Component createComponent(Context context) {
            return new MicrophoneComponent(context);
        }

    }
}
