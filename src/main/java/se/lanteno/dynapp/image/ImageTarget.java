package se.lanteno.dynapp.image;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.b.a.h.b_2;

import se.lanteno.dynapp.helpers.ContextUtils;

/**
 * Target for one ImageView. It keeps the value passed to a(b_2) so that c() can return it, and it
 * logs load failures in debuggable builds.
 */
public class ImageTarget extends com.b.a.h.b.b {

    private static final String TAG = ImageTarget.class.getSimpleName();

    private b_2 target;

    /**
     * Constructor
     *
     * @param view the {@link ImageView} that this target wraps
     */
    public ImageTarget(ImageView view) {
        super(view);
    }

    @Override
    public void a(b_2 target) {
        this.target = target;
    }

    @Override
    public b_2 c() {
        return target;
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
        // The base failure handling above always runs; the log line is written only when the app
        // is debuggable.
        if (ContextUtils.isDebuggable(a().getContext())) {
            Log.e(TAG, "Failed to load image with exception: ", e);
        }
    }

}
