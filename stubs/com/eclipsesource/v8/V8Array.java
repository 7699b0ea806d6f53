/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Array (com.eclipsesource.j2v8), whose served builds
 * are native; the array is a Mozilla Rhino NativeArray.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * A JavaScript array of a runtime: its length, reading by index and pushing values. Also carries
 * the arguments of a function call.
 */
public class V8Array extends V8Object {

    /** A new, empty JavaScript array in the runtime. */
    public V8Array(V8 runtime) {
        super(runtime, newArray(runtime));
    }

    V8Array(V8 runtime, NativeArray array) {
        super(runtime, array);
    }

    private static NativeArray newArray(V8 runtime) {
        Context cx = enter();
        try {
            return (NativeArray) cx.newArray(runtime.object, 0);
        } finally {
            exit();
        }
    }

    public int length() {
        return (int) ((NativeArray) object).getLength();
    }

    public int getType(int index) {
        return typeOf(ScriptableObject.getProperty(object, index));
    }

    /** The value at an index: Integer, Double, Boolean, String, a handle, or null. */
    public Object get(int index) {
        return toJava(runtime, ScriptableObject.getProperty(object, index));
    }

    public V8Object getObject(int index) {
        return (V8Object) get(index);
    }

    public V8Array getArray(int index) {
        return (V8Array) get(index);
    }

    public V8Array push(V8Value value) {
        return append(toJs(value));
    }

    public V8Array push(String value) {
        return append(value);
    }

    public V8Array push(boolean value) {
        return append(Boolean.valueOf(value));
    }

    public V8Array push(int value) {
        return append(Integer.valueOf(value));
    }

    public V8Array push(double value) {
        return append(Double.valueOf(value));
    }

    private V8Array append(Object value) {
        ScriptableObject.putProperty(object, length(), value);
        return this;
    }

    /** The raw Rhino values, as arguments of a call. */
    Object[] toArgs() {
        Object[] args = new Object[length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = ScriptableObject.getProperty(object, i);
        }
        return args;
    }
}
