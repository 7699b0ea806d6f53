/*
 * Layers two content nodes so that each lookup asks the primary first and turns to the fallback
 * only when the primary has no answer. The throwing getters fall through on
 * ContentNotFoundException, and getInt on any ContentException. The optional getters fall through
 * when the primary returns null. toJson combines both trees through JsonUtils.merge.
 */
package se.lanteno.dynapp.content;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.helpers.JsonUtils;

public class ChainedContent implements ContentNode {

  private final ContentNode fallback;
  private final ContentNode primary;

  /**
   * A null argument becomes an empty MapContent, so neither delegate field is ever null and no
   * method below needs a null check.
   */
  public ChainedContent(ContentNode primary, ContentNode fallback) {
    this.primary = primary != null ? primary : new MapContent();
    this.fallback = fallback != null ? fallback : new MapContent();
  }

  @Override
  public String getString(String key) throws ContentNotFoundException {
    String value = null;
    try {
      value = primary.getString(key);
    } catch (ContentNotFoundException ignored) {
      value = fallback.getString(key);
    }
    // Covers a delegate that returns null instead of throwing, and reports it as not found.
    if(value == null) {
      throw new ContentNotFoundException();
    }
    return value;
  }

  @Override
  public String optString(String key) {
    return getStringOrDefault(key, null);
  }

  @Override
  public String getStringOrDefault(String key, String fallbackValue) {
    // The caller's default is kept from the primary. A primary that answered a miss with
    // fallbackValue would end the chain before the fallback was asked.
    String val = primary.getStringOrDefault(key, null);
    if (val == null) {
      val = fallback.getStringOrDefault(key, fallbackValue);
    }
    return val;
  }

  @Override
  public int getInt(String key) throws ContentNotFoundException {
    int val;
    try {
      val = primary.getInt(key);
    } catch (ContentException ignored) {
      val = fallback.getInt(key);
    }
    return val;
  }

  @Override
  public Object getValue(String key) {
    Object val = primary.getValue(key);
    if(val == null) {
      val = fallback.getValue(key);
    }
    return val;
  }

  @Override
  public ContentNode getObject(String key) throws ContentNotFoundException {
    ContentNode val = null;
    try {
      val = primary.getObject(key);
    } catch (ContentNotFoundException ignored) {
      val = fallback.getObject(key);
    }
    if (val == null) {
      throw new ContentNotFoundException();
    }
    return val;
  }

  @Override
  public ContentArray getArray(String key) throws ContentNotFoundException {
    ContentArray val = null;
    try {
      val = primary.getArray(key);
    } catch (ContentNotFoundException ignored) {
      val = fallback.getArray(key);
    }
    if (val == null) {
      throw new ContentNotFoundException();
    }
    return val;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject primaryJson = primary.toJson();
    JSONObject fallbackJson = fallback.toJson();
    return JsonUtils.merge(primaryJson, fallbackJson);
  }
}
