/*
 * Binds a Lottie animation to a LottieAnimationView from either a value source or a url source,
 * and can attach a command config to the same view. A value that names a file stored locally is
 * read, and the file's text is used as animation JSON. Any other value is treated as animation
 * JSON itself. The resolved source is returned, or null when neither key is present.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.animation.CommandBinder;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.DynappDataStore;

public class LottieBinder implements ViewBinder {

    @Override
    public String bind(Context context, se.lanteno.dynapp.ViewBinder drawableLoader, View target, ViewAction viewAction, ContentNode content) {
        if (!(target instanceof LottieAnimationView)) {
            throw new RuntimeException("Needs an instance of LottieAnimationView to bind.");
        }
        LottieAnimationView animationView = (LottieAnimationView) target;
        JSONObject sourceObj = viewAction.getSource();
        String src = null;

        if (sourceObj != null) {
            if (sourceObj.has("value")) {
                src = BindingResolver.resolveString(context, sourceObj, content);
                String fileName = null;
                String animationJson = src;
                DynappDataStore dataStore = new DynappDataStore(context);
                // For a local file the file name also goes to Lottie as cache key; for inline JSON
                // it stays null.
                if (dataStore.existsLocally(src)) {
                    fileName = src;
                    animationJson = readAnimationFile(dataStore, fileName);
                }
                // An unreadable file gives null here, and the view keeps its current animation.
                if (animationJson != null) {
                    animationView.setAnimationFromJson(animationJson, fileName);
                }
            } else if (sourceObj.has("url")) {
                src = BindingResolver.resolveString(context, sourceObj, content, "url");
                animationView.setAnimationFromUrl(src);
            }
            // Config is handled apart from value or url: it is resolved as a binding string and
            // handed to a new CommandBinder for this view.
            if (sourceObj.has("config")) {
                String cmdJsonStr= BindingResolver.resolveString(context, sourceObj.optString("config"), content);
                new CommandBinder(animationView, cmdJsonStr);
            }
        }
        return src;
    }

    private String readAnimationFile(DynappDataStore store, String filename) {
        InputStream is = null;
        try {
            is = store.openStream(filename);
            // Reads the whole file into memory as UTF-8; the finally block closes the stream on
            // success and on failure.
            byte[] data = IoUtils.readBytes(is);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            Timber.d(e, "Could not load animation from file: " + filename);
            return null;
        } finally {
            IoUtils.closeQuietly(is);
        }
    }
}
