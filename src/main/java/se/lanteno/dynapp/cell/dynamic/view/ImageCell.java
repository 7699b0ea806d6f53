/*
 * Turns image-cell properties into ImageView settings. The constructor checks the requested size
 * against the "mode" property, picks a scale type, and decides whether the view's bounds should
 * follow the image. apply then sets these on the view and loads the theme's image by key. When
 * zoom is on, the constructor's scale type is not set, and MATRIX is used only when bounds are
 * adjusted.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.cell.dynamic.CellException;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public class ImageCell extends DynamicViewStyle {

    private static final String TAG = ImageCell.class.getSimpleName();
    private ImageView.ScaleType scaleType;
    private boolean adjustBounds = false;
    private final boolean zoomEnabled;

    public ImageCell(Context context, JSONObject properties) throws CellException {
        super(context, properties);
        // widthWrap holds whether the height is WRAP_CONTENT, and heightWrap whether the width is.
        // The messages below name the dimension that was actually checked.
        boolean widthWrap = getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean heightWrap = getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT;
        String mode = properties.optString("mode", null);
        // Fill mode crops the image to cover the view, so neither dimension may be WRAP_CONTENT. A
        // wrapped height is reported before a wrapped width.
        if ("fill".equals(mode)) {
            scaleType = ImageView.ScaleType.CENTER_CROP;
            if (widthWrap) {
                throw new CellException("Height may not be wrap for image with mode: fill");
            } else if (heightWrap) {
                throw new CellException("Width may not be wrap for image with mode: fill");
            }
        } else {
            // Otherwise the image is fitted inside the view. Two wrapped dimensions are rejected.
            // Exactly one turns on adjustViewBounds, so that dimension follows the image's aspect
            // ratio.
            scaleType = ImageView.ScaleType.FIT_CENTER;
            if (widthWrap && heightWrap) {
                throw new CellException("Both width and height may not be wrap for image");
            } else if (widthWrap || heightWrap) {
                adjustBounds = true;
            }
        }
        // replace the -3 size marker with 0
        if (getHeight() == -3) {
            setHeight(0);
        }
        if (getWidth() == -3) {
            setWidth(0);
        }
        zoomEnabled = properties.optBoolean("zoomenabled", false);
    }

    private String getImageKey() {
        JSONObject theme = getTheme();
        String key = null;
        if (theme != null) {
            key = theme.optString("key", null);
        }
        return key;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources resources) {
        super.apply(view, params, resources);
        if (!(view instanceof ImageView)) {
            throw new RuntimeException(
                    "Trying to apply " + this.getClass().getSimpleName() + " to " + view);
        }
        // With zoom on, the constructor's scale type is skipped. The view keeps the layout's own
        // scale type unless the branch below sets MATRIX.
        if (!isZoomEnabled()) {
            ((ImageView) view).setScaleType(scaleType);
        }
        if (adjustBounds) {
            ((ImageView) view).setAdjustViewBounds(true);
            if (isZoomEnabled()) {
                ((ImageView) view).setScaleType(ImageView.ScaleType.MATRIX);
            }
        }
        // The theme's "key" names the image. With no theme, or an empty or missing key, nothing is
        // loaded.
        String key = getImageKey();
        if (!TextUtils.isEmpty(key)) {
            try {
                Drawable image = resources.loadImageDrawable(view.getContext(), key);
                ((ImageView) view).setImageDrawable(image);
            } catch (IOException e) {
                Log.e(TAG, "Could not load theme image", e);
            }
        }
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }
}
