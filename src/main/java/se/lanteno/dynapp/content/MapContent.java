/*
 * Keeps content in a plain String-to-Object map filled through put. The string getters convert any
 * stored value with toString. The object and array getters succeed only when the stored value
 * already implements ContentNode or ContentArray. getInt is unsupported. toJson walks the map and
 * converts nested nodes and arrays recursively.
 */
package se.lanteno.dynapp.content;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapContent implements ContentNode {

  private final Map<String, Object> values;

  public MapContent() {
    values = new HashMap<String, Object>();
  }

  public MapContent(Map<String, Object> values) {
    // A supplied map is used directly, not copied, so later put calls write into the caller's map.
    this.values = values != null ? values : new HashMap<String, Object>();
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }

  @Override
  public String getString(String key) throws ContentNotFoundException {
    Object o = values.get(key);
    if (o == null) {
      throw new ContentNotFoundException();
    }
    // Any non-null value counts, so a stored Integer 5 is returned as "5".
    return o.toString();
  }

  @Override
  public String optString(String key) {
    return getStringOrDefault(key, null);
  }

  @Override
  public String getStringOrDefault(String key, String fallback) {
    Object o = values.get(key);
    return o != null ? o.toString() : fallback;
  }

  @Override
  public int getInt(String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getValue(String key) {
    return values.get(key);
  }

  @Override
  public ContentNode getObject(String key) throws ContentNotFoundException {
    Object o = values.get(key);
    // instanceof is false for null, so a missing key and a value of the wrong type both end up
    // here.
    if (!(o instanceof ContentNode)) {
      throw new ContentNotFoundException();
    }
    return (ContentNode) o;
  }

  @Override
  public ContentArray getArray(String key) throws ContentNotFoundException {
    Object o = values.get(key);
    if (!(o instanceof ContentArray)) {
      throw new ContentNotFoundException();
    }
    return (ContentArray) o;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      if (entry.getValue() instanceof ContentNode) {
        obj.put(entry.getKey(), ((ContentNode) entry.getValue()).toJson());
      } else if (entry.getValue() instanceof ContentArray) {
        obj.put(entry.getKey(), ((ContentArray) entry.getValue()).toJson());
      } else {
        // Strings, numbers and other plain values go to JSONObject.put unchanged. A null value
        // leaves the key out of the result.
        obj.put(entry.getKey(), entry.getValue());
      }
    }
    return obj;
  }
}
