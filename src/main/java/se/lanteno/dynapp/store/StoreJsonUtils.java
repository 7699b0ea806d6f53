/*
 * Static helpers that read values from nested JSON by dotted paths, list the document tables in a
 * store database, and wrap object lists in a JSONArray.
 */
package se.lanteno.dynapp.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StoreJsonUtils {
	static String getJsonString(JSONObject obj, String path) {
		String data = null;
		if (path != null && obj != null) {
			// Splits on the last dot. For path a.b.c the object at a.b is found and its c value
			// read, while a path with no dot reads directly from obj. A missing parent gives null,
			// but a missing final key gives optString's empty string.
			int lastIndex = path.lastIndexOf(".");
			if (lastIndex == -1) {
				data = obj.optString(path);
			} else {
				String before = path.substring(0, lastIndex);
				String after = path.substring(lastIndex + 1);
				JSONObject jsonObject = getJsonObjectAtPath(obj, before);
				if (jsonObject != null) {
					data = jsonObject.optString(after);
				}
			}
		}
		return data;
	}

	static JSONObject getJsonObjectAtPath(JSONObject obj, String path) {
		if (obj != null && path != null) {
			String[] segments = path.split("\\.");
			if (segments.length != 0) {
				try {
					// Intermediate segments use getJSONObject, which throws when a segment is
					// missing or not an object, so the catch returns null. Only the last segment
					// uses optJSONObject.
					for (int i = 0; i < segments.length - 1; ++i) {
						obj = obj.getJSONObject(segments[i]);
					}
					obj = obj.optJSONObject(segments[segments.length - 1]);
					return obj;
				} catch (JSONException e) {
					return null;
				}
			}
		}
		return null;
	}

	static List<String> listTables(SQLiteDatabase db) {
		List<String> tables = new ArrayList<String>();
		String query = "SELECT name FROM sqlite_master WHERE type='table'";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String col = "name";
				tables.add(cursor.getString(cursor.getColumnIndex(col)));
				cursor.moveToNext();
			}
		}
		cursor.close();

		// Drops bookkeeping tables so the result holds only document-type tables.
		tables.remove("last");
		tables.remove("sqlite_master");
		tables.remove("android_metadata");
		return tables;
	}

	static JSONArray toJsonArray(List<JSONObject> list) {
		JSONArray array = new JSONArray();
		for (JSONObject obj : list) {
			array.put(obj);
		}
		return array;
	}

}
