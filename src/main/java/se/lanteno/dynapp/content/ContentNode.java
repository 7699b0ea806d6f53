/*
 * Keyed read access to a content tree: throwing getters for required values, getters that return
 * null or a default, nested objects and arrays, and export to JSON.
 */
package se.lanteno.dynapp.content;

import org.json.JSONException;
import org.json.JSONObject;

public interface ContentNode {

  String getString(String key) throws ContentNotFoundException;

  String optString(String key);

  String getStringOrDefault(String key, String fallback);

  int getInt(String key) throws ContentNotFoundException;
  Object getValue(String key);

  ContentNode getObject(String key) throws ContentNotFoundException;

  ContentArray getArray(String key) throws ContentNotFoundException;

  JSONObject toJson() throws JSONException;
}
