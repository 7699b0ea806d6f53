/*
 * Process-wide entry point for loading URL images into ImageViews. The first getInstance registers
 * HttpUrlLoaderFactory with Glide for JsonUrlModel and caches the auth and installation headers
 * from AppConfig, reloading them whenever the config changes. loadUrl sends no headers and
 * loadWithAuthHeaders sends the cached ones. Both go through loadInto, which reuses the
 * ImageTarget tracked for each ImageView and loads only when the Context is a
 * TargetTrackerProvider that is not a destroyed activity.
 */
package se.lanteno.dynapp.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.ConfigListener;
import se.lanteno.dynapp.HttpExecutor;

/**
 * Handles image download and caching.
 *
 */
public class UrlImageLoader implements ConfigListener {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile UrlImageLoader instance;
    private static final Object lock = new Object();
    private static final String TAG = UrlImageLoader.class.getSimpleName();
    /**
     * Auth header from AppConfig; while it is null, loadWithAuthHeaders loads nothing.
     */
    private Header firstHeader;
    private Header secondHeader;
    private Context context;


    /**
     * Get the instance.
     *
     * @param context the Android Context, will be stored as application context
     *
     * @return the instance
     */
    public static UrlImageLoader getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null){
            synchronized(lock){
                if (instance == null){
                    instance =  new UrlImageLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Constructor.
     *
     * @param context the Android Context
     */
    private UrlImageLoader(Context context) {
        // Stores the application context so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();

        // If AppConfig cannot be read, no loader factory is registered, the headers stay null and
        // no config listener is added.
        try {
            HttpExecutor appConfig = AppConfig.getInstance(this.context).createRequestProcessor();
            Glide.get(this.context).register(JsonUrlModel.class, InputStream.class, new HttpUrlLoaderFactory(appConfig));
            loadHeaders(context);
            AppConfig.addListener(this);
        } catch (IOException e) {
            Log.e(TAG, "Could not read Appconfig, url images can not be loaded", e);
        }

    }

    @Override
    public void onConfigChanged() {
        loadHeaders(context);
    }

    private void loadHeaders(Context context) {
        try {
            AppConfig appConfig = AppConfig.getInstance(context);
            // On an IOException, any header not yet assigned keeps its previous value.
            firstHeader = appConfig.getAuthHeader();
            secondHeader = appConfig.getInstallationHeader();
        }
        catch (IOException e) {
            Log.e(TAG, "Could not read Appconfig, url images from dataobjects can not be loaded", e);
        }
    }

    public void loadUrl(Context context, String url, ImageView imageView, Drawable error, JSONObject extras) {
        // Empty headers, so the fetcher sends the request without auth.
        loadInto(context, imageView, error, new JsonUrlModel(url, new LazyHeaders.Builder().build(), extras));
    }

    /**
     * Maps Header list to Glide-headers.
     * Use glide to download image and cache.
     *
     * @param context   the Android Context
     * @param url       the url to map
     * @param imageView the ImageView to set the image to
     */
    public void loadWithAuthHeaders(Context context, String url, final ImageView imageView,
                                    Drawable error, JSONObject extras) {
        // Without an auth header the call returns silently: the view is neither cleared nor given
        // the error drawable.
        if (firstHeader != null) {
            LazyHeaders.Builder glideUrlBuilder = new LazyHeaders.Builder();
            glideUrlBuilder.addHeader(firstHeader.getName(), firstHeader.getValue());
            if (secondHeader != null) {
                glideUrlBuilder.addHeader(secondHeader.getName(), secondHeader.getValue());
            }
            JsonUrlModel model = new JsonUrlModel(url,
                    glideUrlBuilder.build(),
                extras);
            loadInto(context, imageView, error, model);
        }
    }

    /**
     * Downloads the file and tries to set it in the imageview.
     *
     * @param context   the Context
     * @param imageView the ImageView
     * @param error     the error image
     * @param glideUrl  the URL
     */
    private void loadInto(Context context, ImageView imageView, Drawable error, JsonUrlModel glideUrl) {
        if (context instanceof ImageTargetTracker.TargetTrackerProvider) {
            ImageTargetTracker tracker = ((ImageTargetTracker.TargetTrackerProvider) context).getTargetTracker();
            // Getting the target already clears the view and its old request, even when the
            // destroyed check below then skips the load.
            ImageTarget target = tracker.getTarget(imageView);
            // isDestroyed exists only from API 17; below that, or for a provider that is not an
            // AppCompatActivity, loading goes ahead.
            if (context instanceof android.support.v7.app.AppCompatActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && ((android.support.v7.app.AppCompatActivity) context).isDestroyed()) {
                //cant load into a destroyed context
                Log.e(TAG, "Activity is destroyed so loading images here is bad");
            } else {
                // from(JsonUrlModel.class) routes the request through the factory registered in
                // the constructor.
                DrawableRequestBuilder builder = Glide.with(context).from(JsonUrlModel.class);
                if (error != null) {
                    builder.error(error);
                }
                builder.load(glideUrl);
                builder.dontAnimate();
                builder.into(target);
            }
        }
    }

    /**
     * Static, so it works without an instance; contexts that are not TargetTrackerProviders are
     * ignored.
     */
    public static void clearImage(Context context, ImageView imageView) {
        if (context instanceof ImageTargetTracker.TargetTrackerProvider) {
            ImageTargetTracker tracker = ((ImageTargetTracker.TargetTrackerProvider) context).getTargetTracker();
            tracker.clear(imageView);
        }
    }
}
