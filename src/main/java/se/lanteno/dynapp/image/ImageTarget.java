package se.lanteno.dynapp.image;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;

import se.lanteno.dynapp.helpers.ContextUtils;

/**
 * Target for one ImageView. It keeps the value passed to setRequest(Request) so that getRequest() can return it, and it
 * logs load failures in debuggable builds.
 */
public class ImageTarget extends com.bumptech.glide.request.target.GlideDrawableImageViewTarget {

    private static final String TAG = ImageTarget.class.getSimpleName();

    private Request target;

    /**
     * Constructor
     *
     * @param view the {@link ImageView} that this target wraps
     */
    public ImageTarget(ImageView view) {
        super(view);
    }

    @Override
    public void setRequest(Request target) {
        this.target = target;
    }

    @Override
    public Request getRequest() {
        return target;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        // The base failure handling above always runs; the log line is written only when the app
        // is debuggable.
        if (ContextUtils.isDebuggable(getView().getContext())) {
            Log.e(TAG, "Failed to load image with exception: ", e);
        }
    }

}
