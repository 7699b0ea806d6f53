/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Object (com.eclipsesource.j2v8), whose served builds
 * are native; the object is a Mozilla Rhino Scriptable.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A JavaScript object of a runtime: its keys, the type of a key's value, and reading and adding
 * values.
 */
public class V8Object extends V8Value {

    Scriptable object;

    /** A new, empty JavaScript object in the runtime. */
    public V8Object(V8 runtime) {
        this.runtime = runtime;
        Context cx = enter();
        try {
            this.object = cx.newObject(runtime.object);
        } finally {
            exit();
        }
    }

    V8Object(V8 runtime, Scriptable object) {
        this.runtime = runtime;
        this.object = object;
    }

    public String[] getKeys() {
        Object[] ids = object.getIds();
        String[] keys = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            keys[i] = String.valueOf(ids[i]);
        }
        return keys;
    }

    public int getType(String key) {
        return typeOf(ScriptableObject.getProperty(object, key));
    }

    /** The value of a key: Integer, Double, Boolean, String, a handle, or null. */
    public Object get(String key) {
        return toJava(runtime, ScriptableObject.getProperty(object, key));
    }

    public V8Object getObject(String key) {
        return (V8Object) get(key);
    }

    public V8Array getArray(String key) {
        return (V8Array) get(key);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, toJs(value));
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, Boolean.valueOf(value));
    }

    public V8Object add(String key, int value) {
        return put(key, Integer.valueOf(value));
    }

    public V8Object add(String key, double value) {
        return put(key, Double.valueOf(value));
    }

    private V8Object put(String key, Object value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
