/*
 * Loads an image into an ImageView from a source that takes one of two forms. A value source is
 * resolved to a name that the drawable loader turns into a Drawable, with the default source as
 * second choice. A url source is handed to UrlImageLoader, with the default's drawable as
 * placeholder. The resolved source string is returned, or null when neither key is present.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.image.UrlImageLoader;

public class ImageBinder implements ViewBinder {
    private static final String TAG = ImageBinder.class.getSimpleName();

    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        ImageView imageView = (ImageView) target;

        String src = null;
        try {
            JSONObject fallback = BindingResolver.parseSource(viewAction.getSource().optString("default"));

            if (viewAction.getSource().has("value")) {
                src = BindingResolver.resolveWithFallback(context, viewAction.getSource(), fallback, content);
                Drawable drawable = drawableLoader.loadDrawable(context, src);

                // The default is retried only when the first load gave nothing and the default
                // resolves to a different string.
                if (drawable == null && fallback != null) {
                    String fallbackSrc = BindingResolver.resolveString(context, fallback, content);

                    if (fallbackSrc != null && !fallbackSrc.equals(src)) {
                        drawable = drawableLoader.loadDrawable(context, fallbackSrc);
                    }
                }

                // A null drawable is set as well, which empties the view when neither source
                // loads.
                imageView.setImageDrawable(drawable);
            } else if (viewAction.getSource().has("url")) {
                src = BindingResolver.resolveString(context, viewAction.getSource(), content, "url");

                Drawable drawable = drawableLoader.loadDrawable(context, BindingResolver.resolveString(context, fallback, content));

                if (!TextUtils.isEmpty(src)) {
                    loadImage(context, drawable, src, imageView, viewAction.getSource());
                } else if (drawable != null){
                    UrlImageLoader.clearImage(context, imageView);
                    imageView.setImageDrawable(drawable);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to bind " + viewAction.getSource() + " to " + viewAction.getViewName(), e);
        }

        return src;
    }

    private void loadImage(Context context, Drawable placeholderDrawable, String url, ImageView view, JSONObject json) {
        // Sources whose auth field is "dynappdataobject" load through the variant that adds auth
        // headers; all others use a plain URL load.
        if ("dynappdataobject".equals(json.optString("auth", null))) {
            UrlImageLoader.getInstance(context)
                    .loadWithAuthHeaders(context, url, view, placeholderDrawable, json);
        } else {
            UrlImageLoader.getInstance(context)
                    .loadUrl(context, url, view, placeholderDrawable, json);
        }
    }
}
