/*
 * Builds the request body for an action from its content and selection. Content beginning with "["
 * is passed through untouched. Content beginning with "{" is used as inline JSON, and any other
 * non-empty content is treated as a URI whose loaded content node becomes JSON. That JSON is then
 * merged with the selection JSON. With no content at all, the raw selection string becomes the
 * body.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.local.LocalQueryException;
import se.lanteno.dynapp.content.local.QueryUriParser;
import se.lanteno.dynapp.helpers.JsonUtils;

public class BackendContentResolver {

    private static final String TAG = BackendContentResolver.class.getSimpleName();

    public static String resolveBody(final Context context, final Action action) {
        String body = action.getContent();
        // JSON-array content is returned unchanged, because the merge below works on objects only.
        if (TextUtils.isEmpty(body) || !body.startsWith("[")) {
            if (!TextUtils.isEmpty(body)) {
                JSONObject merged = body.startsWith("{") ? action.getContentJson() : loadJson(context, body);
                merged = mergeObjects(merged, action.getSelectionJson());
                // The body is null only when both the content object and the selection JSON are
                // null.
                body = merged != null ? merged.toString() : null;
            } else {
                body = action.getSelection();
            }
        }
        return body;
    }

    /**
     * Either side may be null; when both are present, JsonUtils.merge decides precedence.
     */
    private static JSONObject mergeObjects(JSONObject source, JSONObject data) {
        JSONObject merged;
        if (data != null && source != null) {
            merged = JsonUtils.merge(data, source);
        } else if (source == null) {
            // Also returns null when both inputs are null.
            merged = data;
        } else {
            merged = source;
        }
        return merged;
    }

    /**
     * Never returns null: any failure, or a result that is not a ContentNode, yields an empty
     * object.
     */
    private static JSONObject loadJson(final Context context, final String uri) {
        if (uri != null && uri.startsWith("local://")) {
            try {
                Object loadedObject = LocalContentStore.getInstance(context).query(QueryUriParser.parse(uri));
                if (loadedObject instanceof ContentNode) {
                    return ((ContentNode)loadedObject).toJson();
                }
            } catch (LocalQueryException e) {
                Log.e(TAG, "Not a valid local object query: "+uri);
            } catch (JSONException e) {
                Log.e(TAG, "Could not read local content");
            }
        }

        ContentSource contentSource = ContentProviderFactory.createProviderForUri(context, uri);
        try {
            Object contentNode = contentSource.load(uri);
            if (contentNode instanceof ContentNode) { return ((ContentNode) contentNode).toJson(); }
        } catch (IOException e) {
            Timber.e(e, "Could not read content");
        } catch (JSONException e) {
            Timber.e(e, "Could not read content");
        } finally {
            try {
                // Runs whether loading succeeded or not; a close failure is only logged.
                contentSource.close();
            } catch (Exception e) {
                Timber.e(e, "Could not close content source");
            }
        }
        return new JSONObject();
    }
}
