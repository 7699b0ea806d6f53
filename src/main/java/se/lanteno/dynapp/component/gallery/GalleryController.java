/*
 * Acts as the camera host for gallery picks. prepare stores the context and request, launch opens
 * a content picker filtered by media type, and onCaptured reports the picked item through a
 * StatusReporter made for that capture. A picked video is reported as its URI after a delay on the
 * main thread. A picked image is scaled on a thread pool, saved again as a JPEG in the external
 * cache, and then reported. prepare must run before launch or onCaptured, because both read the
 * stored context and request.
 */
package se.lanteno.dynapp.component.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.component.StatusReporter;
import se.lanteno.dynapp.component.camera.CameraHost;
import se.lanteno.dynapp.component.camera.CameraRequest;
import se.lanteno.dynapp.component.camera.MediaType;
import se.lanteno.dynapp.image.ImageUtils;
import se.lanteno.dynapp.image.ScaleBitmapTask;
import se.lanteno.dynapp.view.form.delegate.IntentDelegate;

public class GalleryController implements CameraHost, ScaleBitmapTask.BitmapCallback {

    private static final String TAG = GalleryController.class.getSimpleName();

    private CameraRequest request;
    private Context context;
    /**
     * Reporter that onBitmapLoaded writes to. onCaptured sets it, and each scale callback sets it
     * again, so the result reaches the reporter of its own capture.
     */
    private StatusReporter eventSession;

    @Override
    public void prepare(Context context, CameraRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void launch(int requestCode, IntentDelegate.ActivityResultListener listener) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType());
        // When no installed app handles the intent, the failure is only logged and no status is
        // reported.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // This cast needs the context given to prepare to be a FragmentActivity.
            IntentDelegate.showIntent((FragmentActivity) context, intent, requestCode, listener);
        } else {
            Log.e(TAG, "Failed to launch gallery.");
        }
    }

    @Override
    public void onCaptured(EventBus eventBus, final Uri uri) {
        // Each capture gets its own reporter, and its result is reported through that reporter.
        final StatusReporter session = new StatusReporter(eventBus, EventScope.APPLICATION, "event:gallery/" + request.getRequestId());
        eventSession = session;
        session.setStatus("active");
        // A video is passed on as the picked URI without copying. An image goes through
        // ScaleBitmapTask, bounded by the request's max size.
        if (request.getMediaType() == MediaType.VIDEO) {
            // report the picked video after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            session.setValue(uri.toString());
                            session.setStatus("success");
                        }
                    },
                    1200L);
        } else {
            ScaleBitmapTask task = new ScaleBitmapTask(context, new ScaleBitmapTask.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Sets this capture's reporter back before the shared handler runs, since a
                    // later onCaptured may have replaced the field in the meantime.
                    eventSession = session;
                    GalleryController.this.onBitmapLoaded(bitmap);
                }
            }, request.getMaxSize());
            task.executeOnExecutor(ScaleBitmapTask.THREAD_POOL_EXECUTOR, uri);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        Uri uri = null;
        boolean importSuccess = false;
        try {
            // Creates a file named tmp_media-<random>.jpg in the external cache directory. If
            // createTempFile throws, importSuccess stays false and the status becomes error.
            uri = Uri.fromFile(File.createTempFile("tmp_media-", ".jpg", context.getExternalCacheDir()));
            importSuccess = ImageUtils.saveBitmapAsJpeg(bitmap, request.getQuality(), uri);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create file to store bitmap.", e);
        }
        // uri is non-null here, because importSuccess can only become true after the file was
        // created.
        if (importSuccess) {
            eventSession.setValue(uri.toString());
            eventSession.setStatus("success");
        } else {
            eventSession.setStatus("error");
        }
    }

    private String mimeType() {
        return request.getMediaType() == MediaType.VIDEO ?
                "video/*" :
                "image/*";
    }
}
