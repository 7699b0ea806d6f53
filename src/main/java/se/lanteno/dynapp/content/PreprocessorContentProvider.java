/*
 * load reads the file named by the uri path through a DynappDataStore. For .json paths, query
 * parameters then drive a short pipeline. The file is parsed into a JSONObject. Items are patched
 * from ContentModificationStore when uidkey is given. Finally only items whose match field fits
 * matchpattern are kept. The items live under itemcontentkey, or "items" when that is empty.
 * Non-JSON paths return the raw string. setListener, close and onThemeUpdated handle the session
 * key and listener as DefaultContentProvider does.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.content.modifications.ContentModificationStore;

/**
 * Reads data from file by path specified in uri and merges local modifications before
 * returning the merged data to the caller. JSON content containing a json array is wrapped in a
 * json object with one key: "items" pointing to the array.
 */
public class PreprocessorContentProvider implements ThemeUpdateListener, ContentSource {

  private static final String TAG = PreprocessorContentProvider.class.getSimpleName();

  private final Context appContext;
  private ThemeUpdateListener listener;
  private DynappDataStore store;
  private final String sessionKey = UUID.randomUUID().toString();

  public PreprocessorContentProvider(Context appContext) {
    this.appContext = appContext;
    this.store = new DynappDataStore(appContext, sessionKey);
  }

  @Override
  public boolean hasItem(String path) {
    return store.existsLocally(path);
  }

  @Override
  public Object load(String itemUri) throws IOException {
    if (TextUtils.isEmpty(itemUri)) {
      return null;
    }

    Uri uri = Uri.parse(itemUri);
    String path = uri.getPath();
    // Only the path part is read from the store, and the query only steers the JSON steps below.
    // For "items.json?match=title" the path read is "items.json".
    String data = store.readVerifiedString(path);

    // The extension is checked on the lowercased path, so "Data.JSON" is processed too.
    if (path.toLowerCase().endsWith(".json")) {
      JSONObject obj = parseJson(itemUri, data);

      String itemContentKey = getItemContentKey(uri);

      // Local modifications are applied before the match filter
      String uidKey = uri.getQueryParameter("uidkey");
      // Without uidkey there is no field to pair an item with its stored modification row, so the
      // items stay unpatched.
      if (!TextUtils.isEmpty(uidKey)) {
        applyLocalModifications(path, obj, itemContentKey, uidKey);
      }

      String matchKey = uri.getQueryParameter("match");
      if (!TextUtils.isEmpty(matchKey)) {
        filterItems(uri, obj, itemContentKey, matchKey);
      }

      return new JsonContent(obj);
    }

    return data;
  }

  private void filterItems(Uri uri, JSONObject obj, String itemContentKey, String matchKey) {
    try {
      // The whole field value must match the regular expression. With matchpattern "A.*", a title
      // "Apple" is kept and "Banana" is dropped.
      String pattern = uri.getQueryParameter("matchpattern");
      JSONArray items = obj.optJSONArray(itemContentKey);
      // Nothing is filtered when the item key is missing or holds something other than an array.
      if(items != null) {
        JSONArray newItems = new JSONArray();

        // A failure inside the loop, such as an element that is not an object or a malformed
        // pattern, skips the put below. obj then keeps its original, unfiltered items.
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          // Items that lack the match field are dropped.
          String matchedString = item.optString(matchKey, null);
          if (matchedString != null && matchedString.matches(pattern)) {
            newItems.put(item);
          }
        }
        obj.put(itemContentKey, newItems);
      }
    } catch (Exception e) {
      Log.e(TAG, "Could not match with pattern", e);
    }
  }

  private void applyLocalModifications(String path, JSONObject obj, String itemContentKey, String uidKey) {
    JSONArray items = obj.optJSONArray(itemContentKey);
    obj.remove(itemContentKey);
    JSONArray merged = null;
    try {
      // mergeItems patches the original item objects in place, so the merged array holds those
      // same objects.
      merged = mergeItems(items, path, uidKey);
      obj.put(itemContentKey, merged);
    } catch (JSONException e) {
      Log.e(TAG, "Could not add local modifications", e);
    }
  }

  private String getItemContentKey(Uri uri) {
    String res = uri.getQueryParameter("itemcontentkey");
    // A missing or empty itemcontentkey falls back to "items", the key parseJson uses when it
    // wraps a top-level array.
    return TextUtils.isEmpty(res) ? "items" : res;
  }

  private JSONObject parseJson(String path, String data) throws IOException {
    JSONObject obj;
    try {
      // An object parse is tried first. A top-level array such as [{"id":1}] becomes
      // {"items":[{"id":1}]}. When both parses fail, the IOException names the uri passed in and
      // carries the object parse error as its cause.
      obj = new JSONObject(data);
    } catch (JSONException e) {
      try {
        JSONArray array = new JSONArray(data);
        obj = new JSONObject();
        obj.put("items", array);
      } catch (JSONException e1) {
        IOException exception = new IOException("Could not load items for: " + path);
        exception.initCause(e);
        throw exception;
      }
    }
    return obj;
  }

  /**
   * Patches items in place. Each field of a stored modification row overwrites the same field in
   * the item with the matching uid. An item without uidKey has no modification and is kept as is.
   */
  private JSONArray mergeItems(JSONArray items, String path, String uidKey) throws JSONException {
    if (items == null) {
      return null;
    }
    JSONArray merged = new JSONArray();
    ContentModificationStore store = ContentModificationStore.getInstance();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      // Rows are looked up by file path and the item's uid value. getString turns a numeric uid
      // such as 12 into "12".
      JSONObject modification = item.has(uidKey) ? store.getRow(path, item.getString(uidKey)) : null;
      if (modification == null) {
        merged.put(item);
      } else {
        Iterator<String> iterator = modification.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          // A modification field replaces or adds the field of the same name, and fields the row
          // lacks keep their file values. Item {"id":"a","title":"Old","n":1} with row
          // {"title":"New"} becomes {"id":"a","title":"New","n":1}.
          item.put(key, modification.get(key));
        }
        merged.put(item);
      }
    }
    return merged;
  }

  @Override
  public void setListener(ThemeUpdateListener listener) {
    this.listener = listener;
    DynappDataStore.syncItem(appContext, this, sessionKey);
  }

  @Override
  public void close() {
    DynappDataStore.syncKey(appContext, sessionKey);
    listener = null;
  }

  @Override
  public void onThemeUpdated(String newThemePath) {
    // The store is replaced before the listener is told, so reloads it triggers read through the
    // new instance.
    store = new DynappDataStore(appContext, sessionKey);
    if (listener != null) {
      listener.onThemeUpdated("");
    }
  }

  @Override
  public Uri getUri2(String uri) throws FileNotFoundException {
    return store.getUri(uri);
  }

}
