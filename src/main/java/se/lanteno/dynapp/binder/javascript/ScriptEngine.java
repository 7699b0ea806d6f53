/*
 * Wraps one V8 runtime in which a script has run, and calls that script's global functions with a
 * JSON argument. call converts the JSONObject into V8 values, invokes the function, converts the
 * result back into org.json values or text, and releases the temporary handles. Function handles
 * stay cached until release, which frees them and then the runtime.
 */
package se.lanteno.dynapp.binder.javascript;

import android.util.Log;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptEngine {

    private static final String TAG = ScriptEngine.class.getSimpleName();

    /**
     * Function handles looked up by global name; they belong to this engine and are freed only in
     * release.
     */
    private HashMap<String, V8Function> functions;
    private V8 runtime;

    /**
     * Running the whole source up front defines its globals, so later calls can look functions up
     * by name.
     */
    public ScriptEngine(String source) {
        this.functions = new HashMap<>();
        this.runtime = V8.createV8Runtime();
        runtime.executeVoidScript(source);
    }

    public Object call(String functionName, JSONObject json) {
        V8Function function = functions.get(functionName);
        if (function == null) {
            // The global must be a function or this cast fails; the handle is cached, so each name
            // is looked up in the runtime only once.
            function = (V8Function) runtime.getObject(functionName);
            functions.put(functionName, function);
        }

        V8Array parameters = new V8Array(runtime);
        // Collects every V8Object and V8Array built from the JSON, nested ones included, so the
        // finally block can release them.
        ArrayList<V8Value> values = new ArrayList<V8Value>();
        V8Object v8json = null;
        if (json != null) {
            v8json = toV8Object(runtime, values, json);
        }

        // One parameter slot is pushed even when json is null, so the function always gets its
        // argument in first position.
        parameters.push(v8json);

        Object javaReturned;
        try {
            // Called with a null receiver; convertValue releases a returned array or object after
            // copying it.
            Object result = function.call(null, parameters);
            javaReturned = convertValue(result);
        } finally {
            for (V8Value value : values) {
                value.release();
            }
            if (v8json != null) {
                v8json.release();
            }
            parameters.release();
        }

        return javaReturned;
    }

    public void release() {
        // Cached function handles are released before the runtime that owns them.
        for (Map.Entry<String, V8Function> entry : functions.entrySet()) {
            entry.getValue().release();
        }
        runtime.release();
    }

    /**
     * Copies a V8 array into a JSONArray, recursing into nested arrays and objects, which the
     * recursive calls release; other elements are put as get returns them. The array passed in is
     * released, so callers must not use it afterwards.
     */
    private JSONArray convertArray(V8Array array) {
        JSONArray result = new JSONArray();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            switch (array.getType(i)) {
                case V8Value.V8_ARRAY:
                    result.put(convertArray(array.getArray(i)));
                    break;
                case V8Value.V8_OBJECT:
                    result.put(convertObject(array.getObject(i)));
                    break;
                default:
                    result.put(array.get(i));
                    break;
            }
        }
        array.release();
        return result;
    }

    /**
     * Object counterpart of convertArray: nested values are copied recursively, and the object is
     * released once it has been read.
     */
    private JSONObject convertObject(V8Object object) {
        JSONObject result = new JSONObject();
        for (String key : object.getKeys()) {
            // A value that org.json rejects, such as a non-finite number, is logged and its key is
            // left out.
            try {
                switch (object.getType(key)) {
                    case V8Value.V8_ARRAY:
                        result.put(key, convertArray(object.getArray(key)));
                        break;
                    case V8Value.V8_OBJECT:
                        result.put(key, convertObject(object.getObject(key)));
                        break;
                    default:
                        result.put(key, object.get(key));
                        break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not read value", e);
            }
        }
        object.release();
        return result;
    }

    private Object convertValue(Object value) {
        // V8Array is a subclass of V8Object in J2V8, so the array check has to come first or
        // arrays would be read as objects.
        if (value instanceof V8Value) {
            if (value instanceof V8Array) {
                return convertArray((V8Array) value);
            }
            if (value instanceof V8Object) {
                return convertObject((V8Object) value);
            }
            Log.e(TAG, "Could not parse " + value.toString());
        }
        // Primitive results come back as text, so a returned 42 becomes "42"; a null result stays
        // null.
        return value == null ? null : value.toString();
    }

    /**
     * Registers the new object in originalValues before filling it, so the caller can release it
     * and every nested value. Strings, booleans, ints and doubles are copied; anything else, such
     * as a Long beyond int range or JSONObject.NULL, is logged and left out.
     */
    private V8Object toV8Object(V8 runtime, ArrayList<V8Value> originalValues, JSONObject json) {
        V8Object v8json = new V8Object(runtime);
        originalValues.add(v8json);

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                v8json.add(key, toV8Object(runtime, originalValues, (JSONObject) value));
            } else if (value instanceof JSONArray) {
                v8json.add(key, toV8Array(runtime, originalValues, (JSONArray) value));
            } else if (value instanceof String) {
                v8json.add(key, (String) value);
            } else if (value instanceof Boolean) {
                v8json.add(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Integer) {
                v8json.add(key, ((Integer) value).intValue());
            } else if (value instanceof Double) {
                v8json.add(key, ((Double) value).doubleValue());
            } else {
                Log.e(TAG, "Could not translate from JSON to V8Object " + value.toString());
            }
        }
        return v8json;
    }

    /**
     * Array counterpart of toV8Object; skipped elements leave no gap, so [1, null, 3] reaches
     * JavaScript as [1, 3].
     */
    private V8Array toV8Array(V8 runtime, ArrayList<V8Value> originalValues, JSONArray array) {
        V8Array v8array = new V8Array(runtime);
        originalValues.add(v8array);

        for (int i = 0, len = array.length(); i < len; i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                v8array.push(toV8Object(runtime, originalValues, (JSONObject) value));
            } else if (value instanceof JSONArray) {
                v8array.push(toV8Array(runtime, originalValues, (JSONArray) value));
            } else if (value instanceof String) {
                v8array.push((String) value);
            } else if (value instanceof Boolean) {
                v8array.push((Boolean) value);
            } else if (value instanceof Integer) {
                v8array.push((Integer) value);
            } else if (value instanceof Double) {
                v8array.push((Double) value);
            } else {
                Log.e(TAG, "Could not translate from JSON to V8Object " + value.toString());
            }
        }
        return v8array;
    }

}
