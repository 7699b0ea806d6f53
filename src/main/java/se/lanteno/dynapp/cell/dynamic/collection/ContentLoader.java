/*
 * Turns a content value into an item, a list of items or both, and tells a callback when it is
 * done. JSON objects and arrays are wrapped at once. Strings are parsed as JSON, optionally
 * transformed first by BindingResolver, and any other string is treated as a URL fetched through
 * the ContentSource on a background task. Each new load cancels the pending task, so getList and
 * getItem reflect only the latest request.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.content.JsonContentArray;
import se.lanteno.dynapp.helpers.CellConfigUtils;

public class ContentLoader {

    public static final String tag = ContentLoader.class.getSimpleName();

    private ContentArray list;
    private ContentNode item;
    private ContentTask loadTask;

    public void load(Context context, Object content, ContentSource source, JSONObject config, ContentCallback callback) {
        // Cancelling the previous task keeps an older fetch from replacing the new results.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        list = null;
        item = null;

        // The string path reports through its own callbacks, so this returns early.
        if (content instanceof String) {
            loadString(context, (String)content, source, config, callback);
            return;
        }

        if (content instanceof JSONObject) {
            item = new JsonContent((JSONObject) content);
            // For an object, the whole object becomes the item and the array under the configured
            // item content key becomes the list.
            JSONArray array = ((JSONObject)content).optJSONArray(CellConfigUtils.parseItemContentKey(config));
            if (array != null) {
                list = new JsonContentArray(array);
            }
        }
        else if (content instanceof JSONArray) {
            list = new JsonContentArray((JSONArray)content);
        }

        // Any other type, including null, leaves both results null but still reports loaded.
        callback.onLoaded();
    }

    public void loadString(Context context, String content, ContentSource source, JSONObject config, ContentCallback callback) {

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A null string reports nothing to the callback.
        if (content != null) {

            try {
                JSONObject contentObject = new JSONObject(content);
                // A JSON object with "type" is a binding description. It is resolved with no item,
                // and the resulting string replaces content before the first-character checks. An
                // object without "type" stays as it is and goes to the "{" branch.
                if (contentObject.has("type")) {
                    String transformed = BindingResolver.resolveString(context, contentObject, null);
                    if (transformed != null) {
                        content = transformed;
                    }
                }
            }
            catch (JSONException e) {
                // Ignore here. Assume it is not a JSONObject
            }

            // Content is classified by its first character with no trimming, so leading whitespace
            // sends it down the URL path.
            if (content.startsWith("[")) {
                try {
                    list = new JsonContentArray(new JSONArray(content));
                }
                catch (JSONException e) {
                    Log.e(tag, "Can not read content", e);
                }
                // The callback runs even when parsing fails, leaving the list null.
                callback.onLoaded();
            }
            else if (content.startsWith("{")) {
                try {
                    JSONObject object = new JSONObject(content);
                    item = new JsonContent(object);
                    JSONArray array = object.optJSONArray(CellConfigUtils.parseItemContentKey(config));
                    if (array != null) {
                        list = new JsonContentArray(array);
                    }
                }
                catch (JSONException e) {
                    Log.e(tag, "Can not read content", e);
                }
                callback.onLoaded();
            }
            else {
                String url = content;

                // Localized, then fetched on the thread pool. ContentTask reports when done.
                url = BindingResolver.localize(url);

                loadTask = new ContentTask(source, callback, config);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    public ContentArray getList() {
        return list;
    }

    public ContentNode getItem() {
        return item;
    }

    public interface ContentCallback {
        void onLoaded();
    }

    public class ContentTask extends AsyncTask<String, Void, Object> {

        private ContentSource loader;
        private ContentCallback callback;
        private String configKey;

        public ContentTask(ContentSource loader, ContentCallback callback, JSONObject config) {
            this.callback = callback;
            this.loader = loader;
            // The item content key names the array read from a fetched node.
            this.configKey = CellConfigUtils.parseItemContentKey(config);
        }

        protected Object fetch(String... urls) {
            Object result = null;

            if (urls.length != 0) {
                try {
                    result = loader.load(urls[0]);
                }
                catch (IOException e) {
                    // A failed fetch yields a null result, so both list and item end up null.
                    Log.e(tag, "Could not load content", e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled AsyncTask gets onCancelled instead of this, so only the latest task
            // writes results. Clearing loadTask marks that nothing is pending.
            item = null;
            list = null;
            loadTask = null;
            // A node becomes the item and its array the list. A bare array becomes the list.
            if (result instanceof ContentNode) {
                item = (ContentNode)result;
                try {
                    list = item.getArray(configKey);
                }
                catch (ContentNotFoundException e) {
                    Log.w(tag, "No items in content", e);
                }
            }
            else if (result instanceof ContentArray) {
                list = (ContentArray)result;
            }

            callback.onLoaded();
        }

        @Override
        protected Object doInBackground(String... strings) {
            return fetch(strings);
        }
    }
}
