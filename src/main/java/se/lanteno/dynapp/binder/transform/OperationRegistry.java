package se.lanteno.dynapp.binder.transform;

import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a source's "operations" to its resolved value, in order. Each operation is a name or
 * an object with a "type": "uppercase", "lowercase", "trim", or "prefix"/"suffix" with a
 * "value" to add. An unknown operation leaves the value as it is.
 */
public class OperationRegistry {

    private static final String TAG = OperationRegistry.class.getSimpleName();

    private static final OperationRegistry instance = new OperationRegistry();

    public static OperationRegistry getInstance() {
        return instance;
    }

    public Object applyAll(JSONArray operations, Object value) throws JSONException {
        for (int i = 0; i < operations.length() && value != null; i++) {
            Object op = operations.get(i);
            JSONObject params = op instanceof JSONObject ? (JSONObject) op : new JSONObject();
            String type = op instanceof JSONObject ? params.getString("type") : op.toString();
            value = apply(type, params, value);
        }
        return value;
    }

    private Object apply(String type, JSONObject params, Object value) throws JSONException {
        if ("uppercase".equals(type)) {
            return value.toString().toUpperCase(Locale.getDefault());
        } else if ("lowercase".equals(type)) {
            return value.toString().toLowerCase(Locale.getDefault());
        } else if ("trim".equals(type)) {
            return value.toString().trim();
        } else if ("prefix".equals(type)) {
            return params.getString("value") + value;
        } else if ("suffix".equals(type)) {
            return value.toString() + params.getString("value");
        }
        Log.w(TAG, "Unknown operation: " + type);
        return value;
    }
}
