/*
 * Decides what a SignatureFrame shows. A drawing in progress is left alone; otherwise the resolved
 * source is shown as a loaded drawable, as a local file, or as a signature loaded by the view. The
 * returned string reports which case happened, or null when the source resolved to nothing.
 */
package se.lanteno.dynapp.binder;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.views.SignatureFrame;
import se.lanteno.dynapp.views.SignatureView;
import se.lanteno.dynapp.views.SignatureViewModel;

/**
 * Binds a signature image to a {@link se.lanteno.dynapp.views.SignatureView}
 */
public class SignatureBinder implements ViewBinder {
    private static final String TAG = SignatureBinder.class.getSimpleName();

    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        SignatureView signatureView = ((SignatureFrame) target).getSignatureView();
        Object positionObj = target.getTag();

        // A String tag keys a SignatureViewModel in the activity; a stored uri there means a
        // drawing is in progress, so the source is not applied.
        if (context instanceof FragmentActivity && positionObj instanceof String) {
            SignatureViewModel uriViewModel = ViewModelProviders.of((FragmentActivity)context).get((String) positionObj, SignatureViewModel.class);
            if (uriViewModel.getUri() != null) {
                return "drawing_in_progress";
            }
        }

        String src = BindingResolver.resolveString(context, viewAction.getSource(), content);

        if (!TextUtils.isEmpty(src)) {
            try {
                Drawable signature = drawableLoader.loadDrawable(context, src);
                if (signature != null) {
                    signatureView.setSignatureDrawable(signature);

                    return "image_is_set";
                }
            } catch (IOException e) {
                // A load failure or a null drawable falls through to the file and plain-source
                // handling below.
                Timber.d("Bound image is not a data item.");
            }

            if (src.startsWith("file://")) {
                try {
                    String file = new URL(src).getFile();
                    signatureView.setSignatureFile(file);
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Could not load signature background", e);
                }
            } else {
                signatureView.loadSignature(src, false);
            }

            return "image_is_set";
        }

        return null;
    }

}
