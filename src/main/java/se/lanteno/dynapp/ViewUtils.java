/*
 * Static view and image helpers: unit conversions, action bar title and background setup, list
 * scrolling, view recycling, grid scale factors and bitmap decode options that limit images to
 * 2048 pixels per side. Image decoding first reads only the bounds through readImageSize.
 * createBitmapOptions then picks either a power-of-two sample size or rescale targets from those
 * bounds.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class ViewUtils {

    private static final String TAG = ViewUtils.class.getSimpleName();

    /**
     * Divides pixels by densityDpi/160 and truncates, e.g. 300 px at 480 dpi gives 100.
     */
    public static int toDp(Resources resources, int size) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (size / (metrics.densityDpi / 160f));
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3dp at density 1.5 gives
     * 4.5 + 0.5, so 5.
     */
    public static int dpToPx(Context context, int size) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (size * scale + 0.5);
    }

    /**
     * The highest image scale (the N of an "@Nx" name) worth trying on this screen: the display
     * density rounded up, e.g. 2 at xhdpi and at hdpi, 3 at xxhdpi.
     */
    public static int densityBucket(Context context) {
        return (int) Math.ceil(context.getResources().getDisplayMetrics().density);
    }

    /**
     * Truncates instead of rounding, e.g. 1.5 at density 2 gives 3.
     */
    public static int dpToPxScaled(Context context, double size) {
        return size == 0 ? 0 : (int) (size * (context.getResources().getDisplayMetrics().density));
    }

    /**
     * Clears drawable callbacks so drawables stop referencing the views, recursing through
     * children before removing them. AdapterViews are not emptied because their removeAllViews
     * throws UnsupportedOperationException.
     */
    public static void recycleView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).getDrawable().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleView(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public static Point getDisplaySize(Context context) {
        Point size;
        // A null context yields a 0x0 size.
        if (context == null) {
            size = new Point();
        } else {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            size = new Point();
            display.getSize(size);
        }
        return size;
    }

    public static void setBackgroundCompat(View view, Drawable background) {
        if (view != null) {
            // setBackground exists only from API 16; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * First scrolls 1px toward the target. It then waits for a pre-draw in which the list has a
     * nonzero height, and smooth-scrolls so the item sits 16dp from the top over 500 ms.
     */
    public static void scrollToPosition(final ListView listView, final int position) {
        if (position <= listView.getFirstVisiblePosition()) {
            listView.smoothScrollBy(-1, 1);
        } else {
            listView.smoothScrollBy(1, 1);
        }

        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning true lets the frame draw and keeps the listener for the next pass
                // until layout gives the list a height.
                if (listView.getHeight() == 0) {
                    return true;
                }
                listView.getViewTreeObserver().removeOnPreDrawListener(this);
                listView.smoothScrollToPositionFromTop(position, dpToPx(listView.getContext(), 16), 500);
                return false;
            }
        });
    }

    /**
     * Returns true only when there is an action bar, the file exists locally and decodes to a
     * bitmap. Decoding uses createBitmapOptions without down-scaling, so oversized images are
     * subsampled. That call opens the file separately to read its bounds.
     */
    public static boolean loadActionBarBackground(AppCompatActivity activity, DynappDataStore dataStore, String path) throws IOException {
        boolean success = false;
        if (activity != null && path != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                if (dataStore.existsLocally(path)) {
                    InputStream stream = dataStore.openStream(path);
                    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, createBitmapOptions(dataStore, path, false));
                    IoUtils.closeQuietly((Closeable) stream);
                    if (bitmap != null) {
                        ColorDrawable tintBackground = new ColorDrawable(ThemeManager.getTheme(activity).getColorOrDefault("tint"));
                        BitmapDrawable imageBackground = new BitmapDrawable(activity.getResources(), bitmap);
                        imageBackground.setGravity(Gravity.CENTER);

                        //Add tint overlay to background image
                        Drawable[] layers = new Drawable[] { tintBackground, imageBackground };
                        // The tint color is the first layer and is drawn beneath the centered
                        // image, so it shows wherever the image does not cover the bar.
                        LayerDrawable background = new LayerDrawable(layers);
                        actionBar.setBackgroundDrawable(background);
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setDisplayShowCustomEnabled(false);
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * A null or empty title leaves any earlier custom view in place. setDisplayShowTitleEnabled(false) runs either way.
     */
    public static void setActionBarTitle(AppCompatActivity activity, ThemeResources theme, String title) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar == null) {
                Log.e(TAG, "Could not set title with null actionbar");
            } else {
                TextView actionBarView = null;
                if (!TextUtils.isEmpty(title)) {
                    actionBarView = createTitleView(activity, theme, title);
                }
                if (actionBarView != null) {
                    actionBar.setCustomView(actionBarView);
                    actionBar.setDisplayShowCustomEnabled(true);
                }
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * A non-empty subtitle gives the two-line view even when the title is empty. Otherwise a
     * non-empty title gives a single line, and with neither, any earlier custom view is left in
     * place.
     */
    public static void setActionBarTitles(AppCompatActivity activity, ThemeResources theme, String title, String subTitle) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar == null) {
                Log.e(TAG, "Could not set title with null actionbar");
            } else {
                View actionBarView = null;
                if (!TextUtils.isEmpty(subTitle)) {
                    actionBarView = createTitleWithSubtitle(activity, theme, title, subTitle);
                } else if (!TextUtils.isEmpty(title)) {
                    actionBarView = createTitleView(activity, theme, title);
                }
                if (actionBarView != null) {
                    actionBar.setCustomView(actionBarView);
                    actionBar.setDisplayShowCustomEnabled(true);
                }
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    private static TextView createTitleView(AppCompatActivity activity, ThemeResources theme, String title) {
        TextView view = createStyledTextView(activity, title, theme, "title");
        ViewGroup.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * The title takes the remaining height by weight 1, and the subtitle wraps its content below
     * it, with 4dp padding at top and bottom.
     */
    private static View createTitleWithSubtitle(AppCompatActivity activity, ThemeResources theme, String title, String subTitle) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        TextView titleView = createStyledTextView(activity, title, theme, "title");
        ViewGroup.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
        titleView.setLayoutParams(titleParams);
        layout.addView(titleView);

        TextView subtitleView = createStyledTextView(activity, subTitle, theme, "subtitle");
        ViewGroup.LayoutParams subTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleView.setLayoutParams(subTitleParams);
        layout.addView(subtitleView);

        int padding = dpToPx(activity, 4);
        layout.setPadding(0, padding, 0, padding);
        return layout;
    }

    /**
     * fontName is both the font key and the color key, and text falls back to white when the theme
     * has no such color.
     */
    private static TextView createStyledTextView(AppCompatActivity activity, String title, ThemeResources theme, String fontName) {
        TextView titleView = new TextView(activity);
        titleView.setMaxLines(1);
        titleView.setSingleLine();
        titleView.setGravity(Gravity.CENTER);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(title == null ? "" : title);
        theme.applyFont(titleView, fontName);

        if (theme.hasColor(fontName)) {
            titleView.setTextColor(theme.getColorOrDefault(fontName));
        } else {
            titleView.setTextColor(Color.WHITE);
        }

        return titleView;
    }

    /**
     * The loop lowers the count until the images plus (count + 1) paddings fit. For example, width
     * 900, image 300 and padding 10 start at 3, then 870/300 gives 2, which fits. The leftover 870
     * % 600 = 270 is split as 135 per image, returning 135/300 + 1 = 1.45.
     */
    public static double computeScaleFactor(Point dimensions, int imageSize, int padding) {
        // Fits as many images as possible across the width, with padding
        // around each of them, and returns how much the images should be
        // scaled up to use the width that is left over.
        int currentCount = dimensions.x / imageSize;
        int remainingWidth;

        while (true) {
            remainingWidth = (dimensions.x - (padding * (currentCount + 1)));
            int countX = remainingWidth / imageSize;
            if (countX >= currentCount) {
                break;
            }
            currentCount = countX;
        }

        int f = remainingWidth % (imageSize * currentCount);
        int w = (int) (f / (double) currentCount);
        return (w / (double) imageSize + 1);
    }

    /**
     * Same as computeScaleFactor without padding, e.g. width 1080 and image 500 give 2 images and
     * 80 px spare, so 40/500 + 1 = 1.08.
     */
    public static double computeFitScale(Point dimensions, int imageWidth) {
        int countX = dimensions.x / imageWidth;
        int f = dimensions.x % (imageWidth * countX);
        int w = (int) (f / (double) countX);
        return (w / (double) imageWidth + 1);
    }

    public static boolean isDarkColor(int color) {
        // Uses Rec. 601 luma weights. A color is dark when its luma is at most half of full scale;
        // pure red gives d = 0.701, so it is dark.
        double d = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(d < 0.5);
    }

    /**
     * Scales to fit inside width by height while keeping the aspect ratio, possibly enlarging,
     * e.g. 200x100 into 100x100 gives 100x50. Non-bitmap drawables are returned unchanged. Note
     * that height comes before width in the parameters.
     */
    public static Drawable scaleBitmapDrawable(Resources resources, Drawable drawable, float height, float width) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float scale = Math.min(width / w, height / h);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
            drawable = new BitmapDrawable(resources, newBitmap);
        }
        return drawable;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        // Returns 0 when the theme does not resolve the action bar size attribute.
        if (context.getTheme().resolveAttribute(AppResources.Attrs.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    public static int getMaxImageWidth() {
        return 2048;
    }

    public static int getMaxImageHeight() {
        return 2048;
    }

    /**
     * inJustDecodeBounds reads only the header without allocating pixels; BitmapFactory reports -1
     * for both sizes when the stream cannot be decoded.
     */
    public static Point readImageSize(DynappDataStore dataStore, String imagePath) throws IOException {
        InputStream stream = null;
        try {
            stream = dataStore.openStream(imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            return new Point(options.outWidth, options.outHeight);
        } finally {
            IoUtils.closeQuietly((Closeable) stream);
        }
    }

    /**
     * Images within both limits get the fallback unchanged. For example, 10000x4000 halves to
     * 5000x2000; 5000/2 still exceeds 2048, so the result is 4.
     */
    private static int computeSampleSize(Point size, int maxWidth, int maxHeight, int fallback) {
        if (size.x > maxWidth || size.y > maxHeight) {
            final int halfWidth = size.x / 2;
            final int halfHeight = size.y / 2;

            // Double the sample size, starting at 2, until half of the image fits within the limits.
            fallback = 2;
            while ((halfHeight / fallback) > maxHeight || (halfWidth / fallback) > maxWidth) {
                fallback *= 2;
            }
        }

        return fallback;
    }

    /**
     * With allowDownScaling, outWidth and outHeight get target dimensions from
     * createRescaleOptions. Otherwise inSampleSize is set to a power of two, or to 1 when the
     * image is within 2048x2048.
     */
    public static BitmapFactory.Options createBitmapOptions(DynappDataStore dataStore, String path, boolean allowDownScaling) throws IOException {
        Point originalSize = readImageSize(dataStore, path);
        BitmapFactory.Options options;

        if (allowDownScaling) {
            options = ViewUtils.createRescaleOptions(originalSize.y, originalSize.x, ViewUtils.getMaxImageWidth(), ViewUtils.getMaxImageHeight());
        } else {
            int inSampleSize = computeSampleSize(originalSize, ViewUtils.getMaxImageHeight(), ViewUtils.getMaxImageWidth(), 1);
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            if (inSampleSize != 1) {
                // The estimate assumes 4 bytes per pixel, e.g. 4000x4000 is 64,000,000 bytes,
                // logged as 61 MB.
                float originalMemUsage = originalSize.x * originalSize.y *4;
                int originalMb = (int) (originalMemUsage / (1024f * 1024f)); //size in MB
                int finalMemUsage = (int) (originalMemUsage / (inSampleSize * 1024f * 1024f)); //size in MB
                Log.w(TAG, "Down sampling " + path + " from " + originalSize.x + "x" + originalSize.y + " (" + originalMb + "MB)"
                                + " to " + originalSize.x / inSampleSize + "x" + originalSize.y / inSampleSize + " (" + finalMemUsage + "MB)");
            }
        }
        return options;
    }

    /**
     * The axis that exceeds its limit by more sets one divisor for both sides, e.g. 4096x1024 with
     * 2048 limits gives ratio 2 and 2048x512. When both ratios are below 1, the options come back
     * untouched.
     */
    private static BitmapFactory.Options createRescaleOptions(int imageHeight, int imageWidth, int maxHeight, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        double ratioX = imageWidth / (double) maxWidth;
        double ratioY = imageHeight / (double) maxHeight;
        if (ratioX < 1 && ratioY < 1) {
            //Image is smaller than max display size, we don't want any re-scaling of this image
            return options;
        }
        if (ratioX > ratioY) {
            options.outHeight = (int) Math.min(imageHeight / ratioX, maxHeight);
            options.outWidth = (int) Math.min(imageWidth / ratioX, maxWidth);
        } else {
            options.outHeight = (int) Math.min(imageHeight / ratioY, maxHeight);
            options.outWidth = (int) Math.min(imageWidth / ratioY, maxWidth);
        }

        Log.d(TAG, "Rescaling image from " + imageWidth + "x" + imageHeight + " to " + options.outWidth + "x" + options.outHeight);
        return options;
    }

    /**
     * The group takes over the view's layout params so it fills the view's former slot, while the
     * view fills the group at index 0, beneath any existing children. The view must not already
     * have a parent, or addView throws IllegalStateException.
     */
    public static View wrapViewInGroup(ViewGroup group, View view) {
        group.setLayoutParams(view.getLayoutParams());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        group.addView(view, 0);
        return group;
    }
}
