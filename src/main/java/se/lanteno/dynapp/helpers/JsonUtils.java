/*
 * Helpers for org.json data: merging objects, reading values by dot-separated paths, sorting
 * arrays of objects by a numeric field, converting between arrays, lists and string sets, building
 * an object from a Uri, and decoding string values that themselves hold JSON. The path reads share
 * getJsonObjectByPath, which walks every segment except the last through nested objects. Each sort
 * copies the array into a list, sorts it with Collections.sort and a comparator, and builds a new
 * array.
 */
package se.lanteno.dynapp.helpers;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for JSON objects and arrays
 */
public class JsonUtils {

    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * Both inputs are copied into a fresh object, override first and original second, so on a
     * shared key the value from original is the one kept; a null input is skipped.
     */
    public static JSONObject merge(JSONObject original, JSONObject overrideJson) {
        JSONObject result = new JSONObject();
        mergeInto(overrideJson, result);
        mergeInto(original, result);
        return result;
    }

    private static void mergeInto(JSONObject from, JSONObject to) {
        if (from == null || to == null) {
            return;
        }
        // If one put fails, the error is logged and the remaining keys are still copied.
        Iterator it = from.keys();
        while (it.hasNext()) {
            try{
                String key = (String)it.next();
                to.put(key, from.opt(key));
            } catch (JSONException e) {
                Log.e(TAG, "Could not merge request with response", e);
            }
        }
    }

    /**
     * The part after the last dot is read with optString from the object reached by the part
     * before it, so "a.b.c" reads "c" from json.a.b. A missing leaf gives an empty string, and
     * null comes back only for null input or an unreachable parent.
     */
    public static String getStringByPath(JSONObject json, String key) {
        String value = null;
        if (key!=null && json !=null) {
            int index = key.lastIndexOf(".");
            if (index == -1) {
                value = json.optString(key);
            } else {
                JSONObject object = getJsonObjectByPath(json, key.substring(0, index));
                if (object != null) {
                    value = object.optString(key.substring(index + 1));
                }
            }
        }
        return value;
    }

    public static JSONObject getJsonObjectByPath(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        
        JSONObject result = null;
        // split drops trailing empty pieces, so a key made only of dots produces no parts.
        String[] parts = key.split("\\.");
        if (parts.length == 0) return null;
        // Every part except the last must name a nested object; otherwise getJSONObject throws and
        // the walk returns null.
        for (int i=0; i<parts.length-1; i++) {
            try {
                result = json.getJSONObject(parts[i]);
                json = result;
            } catch (JSONException e) {
                return null;
            }
        }
        // The last part is read leniently and gives null when it is absent or not an object.
        result =json.optJSONObject(parts[parts.length-1]);
        return result;
    }

    /**
     * Uses the same path splitting as getStringByPath, but reads the leaf with optJSONArray, so a
     * missing or non-array leaf gives null.
     */
    public static JSONArray getJsonArrayByPath(JSONObject json, String key) {
        JSONArray value = null;
        if (key!=null && key!=null) {
            int index = key.lastIndexOf(".");
            if (index == -1) {
                value = json.optJSONArray(key);
            } else {
                JSONObject object = getJsonObjectByPath(json, key.substring(0, index));
                if (object != null) {
                    value = object.optJSONArray(key.substring(index + 1));
                }
            }
        }
        return value;
    }

    /**
     * Every element must be an object, or getJSONObject throws. Entries without an int under key
     * are given Integer.MAX_VALUE, so they sort after the others in ascending order.
     */
    public static JSONArray sortJsonArrayByKey(JSONArray jsonArray, String key) throws JSONException {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i=0; i < jsonArray.length(); i++) {
            jsons.add(jsonArray.getJSONObject(i));
        }
        Collections.sort(jsons, new IntFieldComparator(key));
        JSONArray result = new JSONArray();
        for (JSONObject json : jsons) {
            result.put(json);
        }
        return result;
    }

    private static class IntFieldComparator implements Comparator {

        private final String key;

        IntFieldComparator(String key) {
            this.key = key;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareInts((JSONObject) obj1, (JSONObject) obj2);
        }

        public int compareInts(JSONObject json1, JSONObject json2) {
            int int1 = json1.optInt(key, Integer.MAX_VALUE);
            int int2 = json2.optInt(key, Integer.MAX_VALUE);
            return int1 - int2;
        }
    }

    /**
     * A null array returns null, and an empty field returns the same array instance; otherwise a
     * new array sorted by the long value of field is returned.
     */
    public static JSONArray sortJsonArrayByField(JSONArray jsonArray, String field, boolean descending) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        if (field == null || field.length()==0) {
            return jsonArray;
        }

        List<JSONObject> jsons = toObjectList(jsonArray);
        Collections.sort(jsons, new LongFieldComparator(field, descending));
        JSONArray result = toJsonArray(jsons);
        return result;
    }

    public static List<JSONObject> toObjectList(JSONArray jsonArray) throws JSONException {
        List<JSONObject> jsons = new ArrayList<>();
        for (int i=0; i < jsonArray.length(); i++) {
            jsons.add(jsonArray.getJSONObject(i));
        }
        return jsons;
    }

    private static JSONArray toJsonArray(List<JSONObject> jsons) {
        JSONArray result = new JSONArray();
        for (JSONObject json : jsons) {
            result.put(json);
        }
        return result;
    }

    private static class LongFieldComparator implements Comparator {

        private final String key;
        private final boolean descending;

        LongFieldComparator(String key, boolean descending) {
            this.key = key;
            this.descending = descending;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareLongs((JSONObject) obj1, (JSONObject) obj2);
        }

        /**
         * If either object lacks a long under key, the pair compares as equal after a debug log.
         */
        public int compareLongs(JSONObject json1, JSONObject json2) {
            try {
                long long1 = json1.getLong(key);
                long long2 = json2.getLong(key);
                // The descending flag flips the sign of the result; for example, 5 against 3 gives
                // 1 ascending and -1 descending.
                if (long1 > long2) {
                    return descending ? -1 : 1;
                }
                if (long1 < long2) {
                    return descending ? 1 : -1;
                }
            } catch (JSONException e) {
                Log.d(TAG, "Could not parse ");
            }
            return 0;
        }
    }

    public static JSONArray setToJsonArray(Set<String> strings) {
        JSONArray array = new JSONArray();
        for (String s : strings) {
            array.put(s);
        }
        return array;
    }

    /**
     * Entries are read with getString, and duplicates collapse into one entry; a null array gives
     * an empty set.
     */
    public static Set<String> toStringSet(JSONArray array) throws JSONException {
        Set<String> set = new HashSet<>();
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                set.add(array.getString(i));
            }
        }
        return set;
    }

    /**
     * firsKey receives the link's last path segment, and each further key receives the query
     * parameter of the same name; a JSONException is logged and the partly filled object is
     * returned.
     */
    public static JSONObject uriToJson(Uri link, String firsKey, String ... keys) {
        JSONObject result = new JSONObject();
        try {
            result.put(firsKey, link.getLastPathSegment());
            for (String key : keys) {
                result.put(key, link.getQueryParameter(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not create JSONObject from Uri: " + link);
        }
        return result;
    }

    /**
     * Re-parses string values that start with "{" or "[" into nested objects or arrays, recursing
     * so JSON encoded inside strings at any depth is decoded; for example, {"a":"{\"b\":1}"} gives
     * "a" the object {"b":1}.
     */
    public static JSONObject parseJsonObject(String jsonString) throws JSONException {
        if (jsonString == null) return null;

        JSONObject json = new JSONObject(jsonString);
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // getString renders any value as text, so nested objects and arrays also start with
            // "{" or "[" and are rebuilt through the same recursion; other values are left in
            // place.
            String value = json.getString(key);
            try {
                if (value.startsWith("{")) {
                    json.put(key, parseJsonObject(value));
                }
                else if (value.startsWith("[")) {
                    json.put(key, parseJsonArray(value));
                }
            } catch (JSONException e) {
                Log.d(TAG, "Failed to parse JSON from " + value);
            }
            if (!json.has(key)) {
                json.put(key, value);
            }
        }
        return json;
    }

    /**
     * Unlike parseJsonObject, this writes every element back, so a non-JSON value such as the
     * number 5 ends up as the string "5".
     */
    public static JSONArray parseJsonArray(String jsonString) throws JSONException {
        if (jsonString == null) return null;

        JSONArray json = new JSONArray(jsonString);
        for (int i=0; i<json.length(); i++) {
            String value = json.getString(i);
            try {
                if (value.startsWith("{")) {
                    json.put(i, parseJsonObject(value));
                }
                else if (value.startsWith("[")) {
                    json.put(i, parseJsonArray(value));
                }
                else {
                    json.put(i, value);
                }
            } catch (JSONException e) {
                Log.d(TAG, "Failed to parse JSON from " + value);
                json.put(i, value);
            }
        }
        return json;
    }

    public static boolean isEmpty(JSONObject json) {
        return (json == null || json.length() == 0);
    }

    /**
     * Builds a copy without the element at position; a position outside the array gives a full
     * copy.
     */
    public static JSONArray removeAt(JSONArray array, int position) {
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i == position) {
                continue;
            }
            newArray.put(array.opt(i));
        }
        return newArray;
    }
}
