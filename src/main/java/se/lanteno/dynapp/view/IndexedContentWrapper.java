/*
 * Presents a ContentNode that forwards every read (strings, ints, raw values, child objects,
 * arrays and the JSON form) straight to the wrapped node. The one thing it adds is an int index,
 * fixed at construction and read back through getIndex.
 */
package se.lanteno.dynapp.view;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;

public class IndexedContentWrapper implements ContentNode {

	private ContentNode wrapped;

	/**
	 * Stored exactly as given, with no range check. Nothing here ties it to a position inside the
	 * wrapped node's own data.
	 */
	private int index;

	public IndexedContentWrapper(ContentNode wrapped, int index) {
		this.wrapped = wrapped;
		this.index = index;
	}

	@Override
	public String getString(String key) throws ContentNotFoundException {
		return wrapped.getString(key);
	}

	@Override
	public String optString(String key) {
		return wrapped.optString(key);
	}

	@Override
	public String getStringOrDefault(String key, String defaultValue) {
		return wrapped.getStringOrDefault(key, defaultValue);
	}

	@Override
	public int getInt(String key) throws ContentNotFoundException {
		return wrapped.getInt(key);
	}

	@Override
	public Object getValue(String key) {
		return wrapped.getValue(key);
	}

	@Override
	public ContentNode getObject(String key) throws ContentNotFoundException {
		return wrapped.getObject(key);
	}

	@Override
	public ContentArray getArray(String key) throws ContentNotFoundException {
		return wrapped.getArray(key);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return wrapped.toJson();
	}

	public int getIndex() { return index; }
}
