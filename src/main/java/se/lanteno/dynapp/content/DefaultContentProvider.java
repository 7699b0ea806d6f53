/*
 * Serves items from a DynappDataStore created with a random per-instance session key. Images come
 * back as byte arrays, .json files as JsonContent or JsonContentArray, and anything else as a
 * string. setListener passes the instance and its key to DynappDataStore.syncItem. close passes
 * the key to DynappDataStore.syncKey and drops the listener. onThemeUpdated rebuilds the store
 * under the same key and then tells the stored listener.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.ThemeUpdateListener;

/**
 * The default content provider implementation.
 */
public class DefaultContentProvider implements ThemeUpdateListener, ContentSource {

  private final Context appContext;
  private ThemeUpdateListener listener;
  private DynappDataStore store;
  /**
   * Random per instance and passed to every DynappDataStore call, so separate providers use
   * separate keys.
   */
  private final String sessionKey = UUID.randomUUID().toString();

  public DefaultContentProvider(Context appContext) {
    this.appContext = appContext.getApplicationContext();
    this.store = new DynappDataStore(appContext, sessionKey);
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
  public boolean hasItem(String path) {
    return store.existsLocally(path);
  }

  @Override
  public Object load(String itemUri) throws IOException {
    if (itemUri == null) {
      return null;
    }

    if (itemUri.startsWith("data-items://")) {
      String[] res = itemUri.split(":\\/\\/");
      if (res.length > 1) {
        itemUri = res[1];
      }
    }

    // The media check runs before the text read, so images are returned as raw bytes and are never
    // read as strings. The stream is closed in finally even when reading fails.
    if (isMediaFile(itemUri)) {
      InputStream stream = null;
      try {
        stream = store.openStream(itemUri);
        return IoUtils.readBytes(stream);
      } finally {
        IoUtils.closeQuietly(stream);
      }
    }

    String data = store.readVerifiedString(itemUri);
    if (isJsonFile(itemUri)) {
      // The data is parsed as an object first, then as an array. If both fail, the object parse
      // error is rethrown as an IOException.
      try {
        return new JsonContent(data);
      } catch (JSONException e) {
        try {
          return new JsonContentArray(data);
        } catch (JSONException e1) {
          throw IoUtils.toIOException(e);
        }
      }
    }

    return data;

  }

  private boolean isMediaFile(String path) {
    // Lower-casing makes the extension check case-insensitive, so "Logo.PNG" counts as media.
    path = path.toLowerCase();
    return path.endsWith(".png")
        || path.endsWith(".jpg")
        || path.endsWith(".jpeg")
        || path.endsWith(".gif");
  }

  private boolean isJsonFile(String path) {
    path = path.toLowerCase();
    return path.endsWith(".json");
  }

  @Override
  public void onThemeUpdated(String newThemePath) {
    // The store is replaced before the listener is told, so loads started by that notification go
    // through the new instance.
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
