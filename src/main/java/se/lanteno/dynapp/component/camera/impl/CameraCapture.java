/*
 * Default camera host that launches the system camera app and turns its output into an event
 * result. prepare stores the context and the request. launch builds a capture intent aimed at a
 * new temporary file and records that file as captureUri. onCaptured then reports on the event bus
 * under event:camera/<request id>: a video as its file URI after a delay, and an image after
 * RotateWaitTask and ScaleBitmapTask, rewritten as JPEG. Calls must come in the order prepare,
 * launch, onCaptured.
 */
package se.lanteno.dynapp.component.camera.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.component.StatusReporter;
import se.lanteno.dynapp.component.camera.CameraHost;
import se.lanteno.dynapp.component.camera.CameraRequest;
import se.lanteno.dynapp.component.camera.MediaType;
import se.lanteno.dynapp.image.ImageUtils;
import se.lanteno.dynapp.image.RotateWaitTask;
import se.lanteno.dynapp.image.ScaleBitmapTask;
import se.lanteno.dynapp.view.form.delegate.IntentDelegate;

public class CameraCapture implements CameraHost, RotateWaitTask.FileCallback, ScaleBitmapTask.BitmapCallback {

    private static final String logTag = CameraCapture.class.getSimpleName();

    private Context context;

    private CameraRequest request;

    private Uri captureUri;

    /**
     * Created in onCaptured and shared with the delayed video runnable and with onBitmapLoaded.
     */
    private StatusReporter result;

    @Override
    public void prepare(Context context, CameraRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void launch(int requestCode, IntentDelegate.ActivityResultListener listener) {
        Intent captureIntent = createIntent(request);
        // createIntent returns null when no app handles the capture action or the temp file cannot
        // be created; then only an error is logged.
        if (captureIntent != null && context instanceof FragmentActivity) {
            IntentDelegate.showIntent((FragmentActivity) context, captureIntent, requestCode, listener, true);
        } else {
            Log.e(logTag, "Failed to launch camera.");
        }
    }

    /**
     * Gets the context.
     *
     * @return The context.
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Gets the request.
     *
     * @return The request.
     */
    protected CameraRequest getRequest() {
        return request;
    }

    @Override
    public void onCaptured(EventBus eventBus, Uri captured) {
        // The value reported later is captureUri, the file this host asked the camera to write,
        // not the captured argument.
        result = new StatusReporter(eventBus, EventScope.APPLICATION, "event:camera/" + this.request.getRequestId());
        result.setStatus("active");
        if (request.getMediaType() == MediaType.VIDEO) {
            // Videos are not processed; their path is reported 1200 ms later on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    result.setValue(captureUri.toString());
                    result.setStatus("success");
                }
            }, 1200);
        } else {
            new RotateWaitTask(this).executeOnExecutor(RotateWaitTask.THREAD_POOL_EXECUTOR, captureUri);
        }
    }

    @Override
    public void onFileReady(Uri file) {
        new ScaleBitmapTask(context, this, request.getMaxSize())
                .executeOnExecutor(ScaleBitmapTask.THREAD_POOL_EXECUTOR, file);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The scaled bitmap is written back over captureUri at the request quality, so the
        // reported URI names the processed image. A failed save reports error with no value.
        if (ImageUtils.saveBitmapAsJpeg(bitmap, request.getQuality(), captureUri)) {
            result.setValue(captureUri.toString());
            result.setStatus("success");
        } else {
            result.setStatus("error");
        }
    }

    private Intent createIntent(CameraRequest request) {
        Intent captureIntent = new Intent(getIntentAction(request.getMediaType()));
        if (captureIntent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        try {
            prepareIntent(captureIntent);
        } catch (IOException e) {
            Log.d(logTag, "Could not create file", e);
            return null;
        }
        return captureIntent;
    }

    private void prepareIntent(Intent intent) throws IOException {
        attachOutputFile(intent);
        if (request.getMediaType() == MediaType.VIDEO) {
            setVideoExtras(intent);
        }
    }

    private void attachOutputFile(Intent intent) throws IOException {
        File tempFile = File.createTempFile("tmp_media-", getFileSuffix(request.getMediaType()), context.getExternalCacheDir());
        this.captureUri = Uri.fromFile(tempFile);
        // The camera app gets a FileProvider content URI whose authority is the package name plus
        // the file_provider_suffix string, while captureUri keeps the plain file URI for local
        // use.
        Uri output = FileProvider.getUriForFile(context,
                context.getPackageName() + context.getString(AppResources.StringIds.file_provider_suffix),
                tempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Lets the receiving app read and write the content URI; setFlags replaces any flags
        // already on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void setVideoExtras(Intent intent) {
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, request.getMaxLength());
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, request.isLowQuality() ? 0 : 1);
    }

    private String getIntentAction(MediaType mediaType) {
        return mediaType == MediaType.VIDEO ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE;
    }

    private String getFileSuffix(MediaType mediaType) {
        return mediaType == MediaType.VIDEO ? ".3gp" : ".jpg";
    }
}
