/*
 * Defers loading a node until its first read. Every ContentNode method first calls
 * resolveDelegate, which asks the ContentSource to load the path once and keeps the result. A
 * loaded ContentNode is used directly, and a ContentArray is wrapped in a MapContent under
 * "items". Any other result, or an IOException, leaves the delegate null. Then the throwing
 * getters raise ContentNotFoundException, the other getters return null or the given default, and
 * toJson throws UnsupportedOperationException.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LazyContent implements ContentNode {

  private static final String TAG = LazyContent.class.getSimpleName();

  /**
   * Set even when loading fails, so a failed or unusable load is never retried and later calls see
   * the same null delegate.
   */
  private boolean loaded = false;
  private ContentNode delegate;
  private ContentSource provider;
  private String path;

  public LazyContent(ContentSource provider, String uri) {
    this.provider = provider;
    this.path = uri;
  }

  /**
   * Loads the content from the provider on first access and returns the cached result afterwards.
   */
  private ContentNode resolveDelegate() {
    if (loaded) {
      return delegate;
    }
    try {
      // A String result, such as a non-JSON file from DefaultContentProvider, matches neither
      // branch and leaves the delegate null.
      Object obj = provider.load(path);
      if (obj instanceof ContentNode) {
        delegate = (ContentNode) obj;
      } else if (obj instanceof ContentArray) {
        MapContent wrapper = new MapContent();
        // Same "items" key that PreprocessorContentProvider uses for top-level JSON arrays, so
        // getArray("items") finds the array whichever provider loaded it.
        wrapper.put("items", obj);
        delegate = wrapper;
      }
    } catch (IOException e) {
      Log.e(TAG, "Could not load content", e);
    }
    loaded = true;
    return delegate;
  }

  @Override
  public String getString(String key) throws ContentNotFoundException {
    ContentNode resolved = resolveDelegate();
    if (resolved == null) {
      throw new ContentNotFoundException();
    }
    return resolved.getString(key);
  }

  @Override
  public String optString(String key) {
    ContentNode resolved = resolveDelegate();
    return resolved != null ? resolved.optString(key) : null;
  }

  @Override
  public String getStringOrDefault(String key, String fallback) {
    ContentNode resolved = resolveDelegate();
    return resolved != null ? resolved.getStringOrDefault(key, fallback) : fallback;
  }

  @Override
  public int getInt(String key) throws ContentNotFoundException {
    ContentNode resolved = resolveDelegate();
    if (resolved == null) {
      throw new ContentNotFoundException();
    }
    return resolved.getInt(key);
  }

  @Override
  public Object getValue(String key) {
    ContentNode resolved = resolveDelegate();
    return resolved != null ? resolved.getValue(key) : null;
  }

  @Override
  public ContentNode getObject(String key) throws ContentNotFoundException {
    ContentNode resolved = resolveDelegate();
    if (resolved == null) {
      throw new ContentNotFoundException();
    }
    return resolved.getObject(key);
  }

  @Override
  public ContentArray getArray(String key) throws ContentNotFoundException {
    ContentNode resolved = resolveDelegate();
    if (resolved == null) {
      throw new ContentNotFoundException();
    }
    return resolved.getArray(key);
  }

  @Override
  public JSONObject toJson() throws JSONException {
    ContentNode resolved = resolveDelegate();
    if (resolved == null) {
      throw new UnsupportedOperationException();
    }
    return resolved.toJson();
  }
}
