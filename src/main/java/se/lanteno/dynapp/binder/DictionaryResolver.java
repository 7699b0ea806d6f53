/*
 * Builds a JSON object from a "value" dictionary by resolving each entry as a binding and
 * converting the result into JSON. Strings that look like binding expressions are resolved, and so
 * are nested objects. Results that look like JSON are parsed, while content nodes and arrays are
 * converted through toJson. getSources gathers the keys each entry's source would read.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;

public class DictionaryResolver implements ValueSource {
	
	private static final String TAG = DictionaryResolver.class.getSimpleName();

	@Override
	public String getType() {
		return "dictionary";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object resolve(Context context, BindingResolver resolver,
			JSONObject source, ContentNode parent, String fieldName) {

		// Returned even when "value" is missing or not an object, so callers get an empty or
		// partial dictionary instead of null.
		JSONObject converted = new JSONObject();

		try {
			JSONObject dict = source.getJSONObject("value");
			for (Iterator<String> i = dict.keys(); i.hasNext();) {
				String key = i.next();
				Object value = dict.get(key);
				if (value instanceof String) {
					final String str = (String) value;
					// Plain strings such as "Hello" stay as they are, while "$name" or JSON text
					// is resolved through parseSource.
					if (BindingResolver.isBindingExpression(str)) {
						value = BindingResolver.resolveValue(context, str,
								parent);
					}
				} else if (value instanceof JSONObject) {
					// Every nested object is resolved as a binding source.
					value = BindingResolver.resolveValue(context,
							(JSONObject) value, parent);
				}
				// Entries whose value resolves to null are left out of the result.
				if (value != null) {
					try {
						// Non-empty strings starting with '{' or '[' are parsed as JSON. Empty
						// strings are dropped, since the last branch only takes values that are
						// not strings.
						if ((value instanceof String) && !TextUtils.isEmpty((String)value)) {
							final String str = (String)value;
							if (str.startsWith("{")) {
								converted.put(key, JsonUtils.parseJsonObject((String) value));
							} else if (str.startsWith("[")) {
								converted.put(key, JsonUtils.parseJsonArray((String) value));
							} else {
								converted.put(key, str);
							}
						}
						else if (value instanceof ContentNode) {
							converted.put(key, ((ContentNode) value).toJson());
						}
						else if (value instanceof ContentArray) {
							converted.put(key, ((ContentArray) value).toJson());
						}
						else if (!(value instanceof String)) {
							converted.put(key, value);
						}
					} catch (JSONException e) {
						// Catch errors on this level here as we want to add whatever value we have to the response
						Log.e(TAG, "Could not get source for key: " + key, e);
						// If conversion fails, the unconverted value is stored so the key is not
						// lost.
						converted.put(key, value);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Invalid binding: " + source, e);
		}

		return converted;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getSources(BindingResolver resolver, JSONObject source,
			ContentNode parent, String fieldName) {
		Set<String> keys = new HashSet<String>();
		try {
			JSONObject dict = source.getJSONObject("value");
			for (Iterator<String> i = dict.keys(); i.hasNext(); ) {
				String key = i.next();
				try {
					// Each entry is read as text and passed through resolveKeys, so nested sources
					// and "$"-prefixed strings both add their keys; an entry that fails is logged
					// and skipped.
					keys.addAll(resolver.resolveKeys(dict.getString(key), parent, fieldName));
				} catch (JSONException e) {
					Log.e(TAG, "Could not get source for key: " + key, e);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not resolve keys", e);
		}
		return keys;
	}
	
}
