/*
 * Wraps an org.json JSONArray as a ContentArray and builds a JsonContent for each element on
 * request. getItem logs the error and returns null, rather than throwing, when the index is out of
 * range or the element is not a JSON object.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonContentArray implements ContentArray {

  private static final String TAG = JsonContentArray.class.getSimpleName();

  private final JSONArray json;

  public JsonContentArray(String json) throws JSONException {
    this.json = new JSONArray(json);
  }

  public JsonContentArray(JSONArray json) {
    this.json = json;
  }

  @Override
  public JSONArray toJson() {
    return json;
  }

  @Override
  public ContentNode getItem(int index) {
    ContentNode item = null;
    try {
      Object obj = json.get(index);
      // Elements that already implement ContentNode are returned as they are. All other elements
      // must be JSON objects.
      if (obj != null && obj instanceof ContentNode) {
        item = (ContentNode) obj;
      } else {
        item = new JsonContent(json.getJSONObject(index));
      }
    } catch (JSONException e) {
      Log.e(TAG, "Could not get object", e);
    }
    return item;
  }

  @Override
  public int size() {
    return json != null ? json.length() : 0;
  }

  @Override
  public String toString() {
    return json != null ? json.toString() : "";
  }
}
