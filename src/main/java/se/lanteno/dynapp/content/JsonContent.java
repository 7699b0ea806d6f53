/*
 * Adapts an org.json JSONObject to ContentNode. The throwing getters turn a JSONException into
 * ContentNotFoundException. Nested objects and arrays come back as new JsonContent and
 * JsonContentArray wrappers around the JSON values held here. toJson returns the wrapped object
 * itself, not a copy, so changes to it show through this node.
 */
package se.lanteno.dynapp.content;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonContent implements ContentNode {

  private JSONObject json;

  public JsonContent(JSONObject json) {
    this.json = json;
  }

  public JsonContent(String json) throws JSONException {
    this.json = new JSONObject(json);
  }

  @Override
  public String getString(String key) throws ContentNotFoundException {
    // A missing key and an explicit JSON null both fail here, with a message that names the key.
    if (json.isNull(key)) {
      throw new ContentNotFoundException("value for " + key + " is null");
    }
    try {
      return json.getString(key);
    } catch (JSONException e) {
      throw new ContentNotFoundException(e);
    }
  }

  @Override
  public String optString(String key) {
    return getStringOrDefault(key, null);
  }

  @Override
  public String getStringOrDefault(String key, String fallback) {
    // A missing key and a JSON null both yield fallback. Any other value is turned into text by
    // optString, so 42 becomes "42".
    return !json.isNull(key) ? json.optString(key, fallback) : fallback;
  }

  @Override
  public int getInt(String key) throws ContentNotFoundException {
    try {
      // A value org.json cannot read as an int, or a missing key, is reported as
      // ContentNotFoundException.
      return json.getInt(key);
    } catch (JSONException e) {
      throw new ContentNotFoundException(e);
    }
  }

  @Override
  public Object getValue(String key) {
    return json.opt(key);
  }

  @Override
  public ContentNode getObject(String key) throws ContentNotFoundException {
    try {
      // A value that is not a JSON object fails here the same way a missing key does.
      return new JsonContent(json.getJSONObject(key));
    } catch (JSONException e) {
      throw new ContentNotFoundException(e);
    }
  }

  @Override
  public ContentArray getArray(String key) throws ContentNotFoundException {
    try {
      return new JsonContentArray(json.getJSONArray(key));
    } catch (JSONException e) {
      throw new ContentNotFoundException(e);
    }
  }

  @Override
  public JSONObject toJson() {
    return json;
  }

  @Override
  public String toString() {
    return json != null ? json.toString() : "";
  }
}
